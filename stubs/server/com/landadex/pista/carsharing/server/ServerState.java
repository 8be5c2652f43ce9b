/*
 * Stand-in for the car-sharing server's data store: the users, fleet, rentals, bookings and
 * settings that CarSharingServer (the stand-in for the server itself) keeps in memory. It is read
 * from stubs/server/seed.json and changed only by the requests the stand-in answers.
 */
package com.landadex.pista.carsharing.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The server's state. Lists and fields are public so tests can read (and arrange) them; every
 * request runs under the lock of the CarSharingServer that owns this state. Dates are kept as
 * server date strings (see {@link #format(long)}).
 */
public class ServerState {

	/** A customer account. passwordModified false makes the app force a password change. */
	public static class User {
		public long id;
		public String email;
		public String password;
		/** False until the account is activated (account/activate); login is refused until then. */
		public boolean active;
		public String name;
		public String surname;
		public String telephone;
		public String licenseNumber;
		public String licenseCountry;
		public String licenseExpiryDate;
		public String registrationDate;
		public boolean passwordModified;
		public boolean repeatTour;
		public String mobilePushNotificationId = "";
		public long bonusMinutes;
		/** False gives MISSING_PAYMENT_DATA on reservation and pickup. */
		public boolean paymentData = true;
		/** True gives INSOLVENT_USER on reservation and pickup. */
		public boolean insolvent;
		/** How many times reset_password was asked for this account. */
		public int passwordResetRequests;
	}

	public static class VehicleModel {
		public long id;
		public String name;
		public long numberOfSeats;
		/** "GASOLINE" or "ELECTRIC". */
		public String fuelSupply;
		public long vehicleTypeId;
		/** May enter limited traffic zones. */
		public boolean ztl;
	}

	public static class ParkingLot {
		public long id;
		public String name;
		public String address;
		/** GeoJSON Polygon text, [lng, lat] points. */
		public String shape;
	}

	/** A car. state: AVAILABLE, LOW_CHARGE, RESERVED (PRE_PICKUP) or IN_USE (PICKUP). */
	public static class Vehicle {
		public String id;
		public String plate;
		public String qrCode;
		public long modelId;
		public long parkingLotId;
		public String state;
		public double latitude;
		public double longitude;
		public double accuracy;
		public long fuelLevel;
		public long alternativeFuelLevel = -1;
		public long odometer;
		public long rangeKm;
	}

	/** A rental. state: PRE_PICKUP, PICKUP, DROPOFF (closed) or CANCELLED. */
	public static class Rental {
		public long rentalId;
		public long idUser;
		public String vehicleId;
		/** The booking code in PRE_PICKUP and the pairing code afterwards: the vehicle's plate. */
		public String plate;
		public String state;
		/** The reservation time in PRE_PICKUP, the pickup time afterwards. */
		public String startDate;
		public String endDate;
		public String prePickupExpirationDate;
		public long pickupIdParkingLot;
		public long dropoffIdParkingLot;
		/** Km, great-circle from pickup to drop-off position. */
		public long distance;
		/** Minutes. */
		public long duration;
		/** Grams. */
		public long savedCO2;
		public double cost;
		public double startLatitude;
		public double startLongitude;
		public int unlockRetries;
		public int reportMails;
		public List<JsonObject> vehicleReports = new ArrayList<JsonObject>();
		public List<JsonObject> minorIssues = new ArrayList<JsonObject>();
		public List<JsonObject> delays = new ArrayList<JsonObject>();
		public List<JsonObject> feedback = new ArrayList<JsonObject>();
	}

	/** A booking in advance. stato: ATTIVA, ANNULLATA or UTILIZZATA (picked up). */
	public static class Booking {
		public long codicePrenotazione;
		public long idUser;
		public String dataInizio;
		public String dataFine;
		public String stato;
		public long idDeposit;
		public Long idVehicleType;
		public Long idDestinazione;
		public boolean ztl;
		/** The vehicle the server set aside; the app sees it only from assignVehicleMinutesBefore. */
		public String vehicleId;
		/** Null when no approval is needed; {dataAutorizzazione, autorizzato, nomeOperatore}. */
		public JsonObject autorizzazione;
	}

	public static class Notification {
		public long idNotification;
		public long idUser;
		public String type;
		public boolean isRead;
		public JsonArray params = new JsonArray();
	}

	public static class Deposit {
		public long id;
		public String nome;
		public double lat;
		public double lng;
		public long parkingLotId;
		/** Service hours, "HH:mm"; a booking outside them needs an operator's approval. */
		public String opens;
		public String closes;
	}

	public static class ChargingStation {
		public String id;
		public double lat;
		public double lon;
		public String address;
		public int freePlugs;
		public int totalPlugs;
		public String operator;
	}

	public static class Rules {
		public int accessTokenSeconds;
		public double taxPercent;
		public double maxPickupDistanceMeters;
		public long lowChargeLevel;
		public long retryTimeoutSeconds;
		public double chargingStationsRadiusMeters;
		public long co2GramsPerKm;
		public long assignVehicleMinutesBefore;
	}

	public Rules rules;
	/** company_settings as sent, with '{base}' still in its URLs. */
	public JsonObject companySettings;
	public JsonObject errorDictionary;
	public JsonArray fiatWorld;
	public JsonArray vehicleTypes;
	public JsonArray destinations;
	public List<User> users = new ArrayList<User>();
	public List<VehicleModel> vehicleModels = new ArrayList<VehicleModel>();
	public List<ParkingLot> parkingLots = new ArrayList<ParkingLot>();
	public List<Vehicle> vehicles = new ArrayList<Vehicle>();
	public List<Deposit> deposits = new ArrayList<Deposit>();
	public List<ChargingStation> chargingStations = new ArrayList<ChargingStation>();
	public List<Rental> rentals = new ArrayList<Rental>();
	public List<Booking> bookings = new ArrayList<Booking>();
	public List<Notification> notifications = new ArrayList<Notification>();

	/** Reads the seed file. */
	static ServerState load(Path seed) throws IOException {
		return new Gson().fromJson(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8), ServerState.class);
	}

	public User user(String email) {
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	public User userById(long id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	public Vehicle vehicle(String id) {
		for (Vehicle v : vehicles) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}

	public Vehicle vehicleByPlate(String plate) {
		for (Vehicle v : vehicles) {
			if (v.plate.equalsIgnoreCase(plate.trim())) {
				return v;
			}
		}
		return null;
	}

	public Vehicle vehicleByQrCode(String qrCode) {
		for (Vehicle v : vehicles) {
			if (v.qrCode.equals(qrCode.trim())) {
				return v;
			}
		}
		return null;
	}

	public VehicleModel model(long id) {
		for (VehicleModel m : vehicleModels) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	public ParkingLot parkingLot(long id) {
		for (ParkingLot p : parkingLots) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	public Deposit deposit(long id) {
		for (Deposit d : deposits) {
			if (d.id == id) {
				return d;
			}
		}
		return null;
	}

	public Rental rental(long id) {
		for (Rental r : rentals) {
			if (r.rentalId == id) {
				return r;
			}
		}
		return null;
	}

	public Booking booking(long code) {
		for (Booking b : bookings) {
			if (b.codicePrenotazione == code) {
				return b;
			}
		}
		return null;
	}

	/** The user's rental in PRE_PICKUP or PICKUP, or null. */
	public Rental activeRental(long userId) {
		for (Rental r : rentals) {
			if (r.idUser == userId && ("PRE_PICKUP".equals(r.state) || "PICKUP".equals(r.state))) {
				return r;
			}
		}
		return null;
	}

	long nextRentalId() {
		long max = 1000;
		for (Rental r : rentals) {
			max = Math.max(max, r.rentalId);
		}
		return max + 1;
	}

	long nextBookingCode() {
		long max = 5000;
		for (Booking b : bookings) {
			max = Math.max(max, b.codicePrenotazione);
		}
		return max + 1;
	}

	private static final DateTimeFormatter PARSER =
			DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm[:ss][.SSS][XXX][XX]", Locale.ENGLISH);

	/** A server date, e.g. 2024-05-10T09:00:00.000+0200, in the JVM's zone. */
	public static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(new Date(millis));
	}

	/**
	 * Reads an ISO-8601 date with or without offset ("+01:00", "+0100", "Z"; none means the JVM's
	 * zone). Throws IllegalArgumentException when the text is no such date.
	 */
	public static long parse(String date) {
		try {
			TemporalAccessor t = PARSER.parseBest(date.trim(), OffsetDateTime::from, LocalDateTime::from);
			return t instanceof OffsetDateTime ? ((OffsetDateTime) t).toInstant().toEpochMilli()
					: ((LocalDateTime) t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Not a date: " + date, e);
		}
	}
}
