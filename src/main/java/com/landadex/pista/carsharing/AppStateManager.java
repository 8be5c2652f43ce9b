/*
 * Holds the car-sharing session state as one process-wide instance: rental and booking ids, the
 * rental phase, credential and map-layer flags, and lists fetched from the server. Ids, the
 * password flag, the credential choices and the map-layer flags are written to a private
 * SharedPreferences file on each set. Several getters reread that file before answering, so for
 * those values the file, not the field, decides. Server replies come in as maps or Stato objects
 * through update, updateAndNotify and updateFromStato. updateAndNotify compares the old phase with
 * a throwaway snapshot and broadcasts "PRE_PICKUP_UPDATE" on some phase changes, while the phase
 * itself, codes, vehicle and lists live only in memory.
 */
package com.landadex.pista.carsharing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.helper.AesHelper;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.logging.PreferenceStore;
import com.landadex.pista.carsharing.model.ContextApp;
import com.landadex.pista.carsharing.model.Depositi;
import com.landadex.pista.carsharing.model.Destinazioni;
import com.landadex.pista.carsharing.model.ErrorCodesDictionary;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.model.Stato;
import com.landadex.pista.carsharing.model.VehicleType;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.network.ErrorDictionaryReceiver;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.task.DepositiTask;
import com.landadex.pista.carsharing.task.DestinazioniTask;
import com.landadex.pista.carsharing.task.ErrorCodesDictionaryTask;
import com.landadex.pista.carsharing.task.TipologieVeicoloTask;

import java.util.List;
import java.util.Map;

public class AppStateManager {

	/**
	 * Created lazily by getInstance. The Context from that first call is kept for preferences and
	 * broadcasts, and later callers get the same instance whatever context they pass.
	 */
	private static AppStateManager instance;

	private Long bookingId;
	private Long recoveryRentalId;
	private Long rentalId;
	private String serverTime;
	private String pushNotificationId;
	private String tourId;
	private String bookingCode;
	private String pairingCode;
	private String accessToken;
	private String reservationCode;
	private List<VehicleType> vehicleTypes;
	private List<Depositi> deposits;
	private List<Destinazioni> destinations;
	private Veicolo vehicle;
	private RentalDetail rentalDetail;
	/**
	 * This and the next three map-layer flags are fallbacks. Each getter reads its preference key
	 * with the field as default and stores the result back into the field.
	 */
	private boolean showCarOne = true;
	private boolean showCarTwo = true;
	private boolean showColonnine = false;
	private boolean showDepositi = true;
	private boolean showPromo = false;
	private boolean showTutorial = false;
	/**
	 * quickTour, enabled and repeatTour are nullable; isRepeatTour reads a null repeatTour as
	 * false.
	 */
	private Boolean quickTour;
	private boolean passwordModified;
	private boolean saveCredentials;
	private boolean askSaveCredentials;
	private Boolean enabled;
	private Boolean repeatTour;
	private long timeOffset;
	private boolean showTour = false;
	private boolean showHelp = false;

	/**
	 * Encrypted value that getDecryptedKey passes to AesHelper on every call; nothing else reads
	 * it.
	 */
	private final String encryptedKey = "EA90A0F296AF526E48A5DA5F79ED3442235103A69A9A6E99121E0D02AD9081A35A8C79137A79C2A2B006F6F988739498";
	/**
	 * setErrorCodes replaces this only with a dictionary of a higher version number.
	 */
	private ErrorCodesDictionary errorCodes;
	private ErrorDictionaryReceiver errorCodesReceiver;
	
	/**
	 * Kept only in memory, so a new process starts in LIBERO until a server update sets the phase.
	 */
	private RentalState rentalState = RentalState.LIBERO;
	
	private SharedPreferences preferences;

	/**
	 * setRentalStateByName never yields CANCELLED; only a direct setRentalState call can set it.
	 */
	public enum RentalState {
		LIBERO, PRE_PICKUP, PICKUP, DROPOFF, CANCELLED
	}

	private Context context;

	private PreferenceStore store;

	/**
	 * Opens the private preferences file named by the app-state string resource, the same file
	 * ReportForm uses. It fills the persisted fields from that file before first use.
	 */
	private AppStateManager(Context context) {

		this.context = context;
		this.store = new PreferenceStore(context, true);
		preferences = context.getSharedPreferences(context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE);
		loadFromPreferences();
	}
	public static AppStateManager getInstance(Context context) {
		if (instance == null) {
			instance = new AppStateManager(context);
		}
		return instance;
	}

	/**
	 * Builds a detached snapshot for updateAndNotify to compare against. It has no context,
	 * preferences or store, so only in-memory fields and the phase checks may be used on it.
	 * Absent or null keys leave ids null and flags at their defaults. Values that are present must
	 * be of the cast types, or a ClassCastException follows.
	 */
	private AppStateManager(Map<String, Object> resultMap) {

		if (resultMap != null) {
			rentalId = resultMap.get("idRental") != null ? (Long) resultMap.get("idRental") : null;
			bookingId = resultMap.get("idBooking") != null ? (Long) resultMap.get("idBooking") : null;
			serverTime = resultMap.get("serverTime") != null ? (String) resultMap.get("serverTime") : null;
			if (resultMap.get("passwordModified") != null) {
				passwordModified = (Boolean) resultMap.get("passwordModified");
			}
			setPushNotificationId(resultMap.get("mobilePushNotificationId") != null ? (String) resultMap.get("mobilePushNotificationId") : null);
			if (resultMap.get("repeatTour") != null) {
				repeatTour = (Boolean) resultMap.get("repeatTour");
			}
		}
	}

	private void setRepeatTour(Boolean repeatTour) {
		this.repeatTour = repeatTour;
	}

	/**
	 * Merges a server reply, and each key applies only when present. The exception is
	 * mobilePushNotificationId, which is always overwritten and becomes null when missing. Rental
	 * id goes first because loadRentalId may reset the phase to LIBERO. The log line calls
	 * toString, which rereads preferences.
	 */
	public void update(Map<String, Object> resultMap) {
		loadRentalId(resultMap);
		loadBookingId(resultMap);
		loadPasswordModified(resultMap);
		loadRepeatTour(resultMap);
		if (resultMap.containsKey("serverTime")) {
			this.setServerTime((String) resultMap.get("serverTime"));
		}
		this.setPushNotificationId((String) resultMap.get("mobilePushNotificationId"));
		Logger.debug("CarSharing", "STATO APPLICAZIONE AGGIORNATO: " + this);
	}

	/**
	 * Unlike update, every value from the Stato overwrites, nulls included. A null rental id
	 * removes the stored id and drops the phase to LIBERO.
	 */
	public void updateFromStato(Stato stato) {
		this.setRentalId(stato.getIdRental());
		if (stato.getIdRental() == null) {
			this.setRentalStateByName(RentalState.LIBERO.toString());
		}
		this.setBookingId(stato.getIdBooking());
		this.setServerTime(stato.getServerTime());
		Logger.debug("CarSharing", "STATO APPLICAZIONE AGGIORNATO: " + this);
	}

	/**
	 * Matching ignores case, and any other name, including CANCELLED, maps to LIBERO. For example
	 * "pickup" gives PICKUP and "cancelled" gives LIBERO. A null name throws.
	 */
	public void setRentalStateByName(String state) {
		if (state.equalsIgnoreCase(RentalState.PRE_PICKUP.toString())) {
			this.setRentalState(RentalState.PRE_PICKUP);
		} else if (state.equalsIgnoreCase(RentalState.PICKUP.toString())) {
			this.setRentalState(RentalState.PICKUP);
		} else if (state.equalsIgnoreCase(RentalState.DROPOFF.toString())) {
			this.setRentalState(RentalState.DROPOFF);
		} else {
			this.setRentalState(RentalState.LIBERO);
		}

	}

	public void updateAndNotify(Map<String, Object> resultMap, String status) {
		// The snapshot must be built and compared before update and setRentalStateByName change
		// this instance, since the comparison needs the old phase.
		AppStateManager newState = new AppStateManager(resultMap);
		newState.setRentalStateByName(status);
		Intent intent = null;
		if (shouldNotifyPrePickup(newState))
			intent = new Intent("PRE_PICKUP_UPDATE");

		// The broadcast goes out only after the new values are applied, so receivers that read the
		// singleton see them.
		update(resultMap);
		setRentalStateByName(status);

		if (intent != null)
			context.sendBroadcast(intent); // we don't need to stick this
											// broadcast
	}

	/**
	 * True only when the phase moves between two different values among LIBERO, PRE_PICKUP and
	 * PICKUP. For example LIBERO to PICKUP notifies, while PICKUP to DROPOFF or PRE_PICKUP to
	 * PRE_PICKUP does not.
	 */
	private boolean shouldNotifyPrePickup(AppStateManager newState) {

		return (this.isLibero() && (newState.isPrePickup() || newState.isPickup()))
				|| (this.isPrePickup() && (newState.isLibero() || newState.isPickup()))
				|| (this.isPickup() && (newState.isPrePickup() || newState.isLibero()));
	}

	public boolean isRepeatTour() {
		return repeatTour != null ? repeatTour.booleanValue() : false;
	}

	public boolean isLibero() {
		return rentalState.equals(RentalState.LIBERO);
	}

	public boolean isPrePickup() {
		return rentalState.equals(RentalState.PRE_PICKUP);
	}

	public boolean isPickup() {
		return rentalState.equals(RentalState.PICKUP);
	}

	/**
	 * When the key is present its value is unboxed, so it must be a non-null Boolean.
	 */
	private void loadPasswordModified(Map<String, Object> resultMap) {
		if (resultMap.containsKey("passwordModified")) {
			this.setPasswordModified(((Boolean) resultMap.get("passwordModified")).booleanValue());
		}
	}
	
	public void setTourId(String tourId) {
		this.tourId = tourId;
	}
	public void clearTourId() {
		this.tourId = null;
	}

	/**
	 * A null value is ignored, so an explicit null never clears a flag set earlier.
	 */
	private void loadRepeatTour(Map<String, Object> resultMap) {
		if (resultMap.containsKey("repeatTour") && resultMap.get("repeatTour") != null) {
			setRepeatTour((Boolean) resultMap.get("repeatTour"));
		}
	}

	/**
	 * The phase falls back to LIBERO whenever no rental is active afterwards, even when the map
	 * had no idRental key.
	 */
	private void loadRentalId(Map<String, Object> resultMap) {
		if (resultMap.containsKey("idRental")) {
			this.setRentalId((Long) resultMap.get("idRental"));
		}
		if (!this.hasActiveRental()) {
			this.setRentalStateByName("LIBERO");
		}
	}

	private void loadBookingId(Map<String, Object> resultMap) {
		if (resultMap.containsKey("idBooking")) {
			this.setBookingId((Long) resultMap.get("idBooking"));
		}
	}

	/**
	 * Booking id, recovery id and the credential flags are left as they are.
	 */
	public void reset() {
		setRentalId(null);
		setVehicle(null);
		setRentalDetail(null);
		setRentalState(RentalState.LIBERO);
	}

	/**
	 * Both null and -1 mean no rental. After setRentalId(null) removes the key, getRentalId
	 * rereads it with default -1, so -1 is the value usually seen here.
	 */
	public boolean hasActiveRental() {

		return getRentalId() != null && getRentalId().longValue() != -1;
	}

	/**
	 * Overwrites the in-memory values with the stored ones. Missing rental ids read as -1, a
	 * missing booking id as null, and "chiedereAncoraDiSalvareCredenziali" defaults to true.
	 */
	private void loadFromPreferences() {
		recoveryRentalId = preferences.getLong("idNoleggioRecovery", -1);
		rentalId = preferences.getLong("idRental", -1);
		bookingId = preferences.contains("idBooking") ? preferences.getLong("idBooking", -1) : null;
		passwordModified = preferences.getBoolean("forzaCambioPassword", false);
		
		saveCredentials = preferences.getBoolean("salvareCredenziali", false);
		askSaveCredentials = preferences.getBoolean("chiedereAncoraDiSalvareCredenziali", true);
	}

	/**
	 * Rereads every persisted field before answering, so the in-memory booking id, recovery id and
	 * flags are also replaced by their stored values.
	 */
	public Long getRentalId() {
		loadFromPreferences();
		return rentalId;
	}

	/**
	 * commit writes synchronously, so a getter that calls loadFromPreferences right after sees the
	 * new value. A null removes the key.
	 */
	public void setRentalId(Long rentalId) {
		this.rentalId = rentalId;
		SharedPreferences.Editor editor = preferences.edit();
		if (rentalId != null) {
			editor.putLong("idRental", rentalId.longValue());
		} else {
			editor.remove("idRental");
		}
		editor.commit();
	}

	/**
	 * A removed key reads back as -1 at the next loadFromPreferences.
	 */
	public void setRecoveryRentalId(Long rentalId) {
		this.recoveryRentalId = rentalId;
		SharedPreferences.Editor editor = preferences.edit();
		if (rentalId != null) {
			editor.putLong("idNoleggioRecovery", rentalId.longValue());
		} else {
			editor.remove("idNoleggioRecovery");
		}
		editor.commit();
	}

	/**
	 * Removing the key on null is what lets loadFromPreferences restore null rather than -1.
	 */
	public void setBookingId(Long bookingId) {
		this.bookingId = bookingId;
		SharedPreferences.Editor editor = preferences.edit();
		if (bookingId != null) {
			editor.putLong("idBooking", bookingId.longValue());
		} else {
			editor.remove("idBooking");
		}
		editor.commit();
	}

	public boolean isPasswordModified() {
		loadFromPreferences();
		return passwordModified;
	}

	public void setPasswordModified(boolean forzaCambioPassword) {
		this.passwordModified = forzaCambioPassword;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("forzaCambioPassword", forzaCambioPassword);
		editor.commit();
	}

	/**
	 * Null and -1 are both normalized to -1 on each side, so a missing stored id matches a null
	 * one in the Stato. Example: stored rental -1 and booking 42, against Stato rental null and
	 * booking 42, gives true.
	 */
	public boolean matchesStato(Stato stato) {
		long oldBooking = getBookingId() != null ? getBookingId().longValue() : -1;
		long oldRental = getRentalId() != null ? getRentalId().longValue() : -1;
		long newBooking = stato.getIdBooking() != null ? stato.getIdBooking().longValue() : -1;
		long newRental = stato.getIdRental() != null ? stato.getIdRental().longValue() : -1;
		return oldBooking == newBooking && oldRental == newRental;
	}

	public RentalState getRentalState() {
		return rentalState;
	}

	public void setRentalState(RentalState rentalState) {
		this.rentalState = rentalState;
	}

	/**
	 * Rereads all persisted fields before answering, like getRentalId.
	 */
	public boolean isSaveCredentials() {
		loadFromPreferences();
		return saveCredentials;
	}

	public void setSaveCredentials(boolean salvareCredenziali) {
		this.saveCredentials = salvareCredenziali;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("salvareCredenziali", salvareCredenziali);
		editor.commit();	
	}

	public void setAskSaveCredentials(boolean chiedereAncoraDiSalvareCredenziali) {
		this.askSaveCredentials = chiedereAncoraDiSalvareCredenziali;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("chiedereAncoraDiSalvareCredenziali", chiedereAncoraDiSalvareCredenziali);
		editor.commit();	
	}

	@Override
	public String toString() {
		// Calls getRentalId, so logging this object rereads preferences as a side effect.
		return "StatoApplicazione [idNoleggio=" + getRentalId() + ", forzaCambioPassword=" + passwordModified + ", statoNoleggio=" + rentalState + ", salvareCredenziali="
				+ saveCredentials + ", chiedereAncoraDiSalvareCredenziali=" + askSaveCredentials + ", abilitato=" + enabled + ", showQuickTourOnLogin=" + repeatTour
				+ ", timeOffset=" + timeOffset + "]";
	}

	/**
	 * Sets the analytics customer id first. It then stores the object as JSON under "contextApp"
	 * in the PreferenceStore, not in the preferences file.
	 */
	public void saveContextApp(ContextApp contextApp) {
		AnalyticsUtil.getInstance().setCustomerId(contextApp.getAnalyticsTrackingId());
		Gson serializer = new Gson();

		store.put("contextApp", serializer.toJson(contextApp));
	}

	/**
	 * Reverses saveContextApp by parsing the stored JSON with Gson.
	 */
	public ContextApp loadContextApp() {
		Gson serializer = new Gson();
		return serializer.fromJson(store.get("contextApp"), ContextApp.class);
	}

	public String getServerTime() {
		return serverTime;
	}

	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	public Context getContext() {
		return context;
	}

	public Long getBookingId() {
		return bookingId;
	}

	/**
	 * Does not reread preferences; it returns the value from the last load or setter.
	 */
	public Long getRecoveryRentalId() {
		return recoveryRentalId;
	}

	public void setPushNotificationId(String pushNotificationId) {
		this.pushNotificationId = pushNotificationId;
	}

	public List<VehicleType> getVehicleTypes() {
		return vehicleTypes;
	}

	public List<Depositi> getDeposits() {
		return deposits;
	}

	public List<Destinazioni> getDestinations() {
		return destinations;
	}
	public String getBookingCode() {
		return bookingCode;
	}
	public void setBookingCode(String bookingCode) {
		this.bookingCode = bookingCode;
	}
	public Veicolo getVehicle() {
		return vehicle;
	}
	public void setVehicle(Veicolo vehicle) {
		this.vehicle = vehicle;
	}
	public void setPairingCode(String pairingCode) {
		this.pairingCode = pairingCode;
	}
	public RentalDetail getRentalDetail() {
		return rentalDetail;
	}
	public void setRentalDetail(RentalDetail rentalDetail) {
		this.rentalDetail = rentalDetail;
	}

	/**
	 * The stored value wins; the current field is only the default when the key is absent.
	 */
	public boolean isShowCarOne() {
		showCarOne = preferences.getBoolean("SET_SHOW_CAR_ONE_IN_MAP", showCarOne);
		return showCarOne;
	}

	public boolean isShowCarTwo() {
		showCarTwo = preferences.getBoolean("SET_SHOW_CAR_TWO_IN_MAP", showCarTwo);
		return showCarTwo;		
	}

	/**
	 * Persists before updating the field, and the getter prefers the stored value anyway.
	 */
	public void setShowCarOne(boolean showCarOne) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("SET_SHOW_CAR_ONE_IN_MAP", showCarOne);
		editor.commit();
		this.showCarOne = showCarOne;
		
	}

	public void setShowCarTwo(boolean showCarTwo) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("SET_SHOW_CAR_TWO_IN_MAP", showCarTwo);
		editor.commit();
		this.showCarTwo = showCarTwo;
	}

	/**
	 * Promo, tutorial, tour, help, quick tour, codes, token and server time live only in memory
	 * and are lost with the process.
	 */
	public boolean isShowPromo() {
		return showPromo;
	}

	public void setShowPromo(boolean showPromo) {
		this.showPromo = showPromo;
	}

	public boolean isShowTutorial() {
		return showTutorial;
	}

	public void setShowTutorial(boolean showTutorial) {
		this.showTutorial = showTutorial;
	}

	public String getReservationCode() {
		return reservationCode;
	}
	public void setReservationCode(String reservationCode) {
		this.reservationCode = reservationCode;
	}

	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Boolean getQuickTour() {
		return quickTour;
	}
	public void setQuickTour(Boolean quickTour) {
		this.quickTour = quickTour;
	}
	
	public boolean isShowColonnine() {
		showColonnine = preferences.getBoolean("SET_SHOW_COLONNINE_IN_MAP", showColonnine);
		return showColonnine;
	}
	public void setShowColonnine(boolean showColonnine) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("SET_SHOW_COLONNINE_IN_MAP", showColonnine);
		editor.commit();
		this.showColonnine = showColonnine;
	}
	public boolean isShowDepositi() {
		showDepositi = preferences.getBoolean("SET_SHOW_DEPOSITI_IN_MAP", showDepositi);
		return showDepositi;
	}
	public void setShowDepositi(boolean showDepositi) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("SET_SHOW_DEPOSITI_IN_MAP", showDepositi);
		editor.commit();
		this.showDepositi = showDepositi;
	}

	public boolean isShowTour() {
		return showTour;
	}
	public void setShowTour(boolean showTour) {
		this.showTour = showTour;
	}
	public boolean isShowHelp() {
		return showHelp;
	}
	public void setShowHelp(boolean showHelp) {
		this.showHelp = showHelp;
	}
	
	/**
	 * Decrypts on each call. Any exception is printed and null is returned, so callers must handle
	 * null.
	 */
	public String getDecryptedKey() {
		String decryptedKey;
		try {
			decryptedKey = AesHelper.decryptWithDefaultKey(encryptedKey);
		} catch (Exception e) {
			e.printStackTrace();
			decryptedKey = null;
		}
		return decryptedKey;
	}
	
	public ErrorCodesDictionary getErrorCodes() {
		return errorCodes;
	}
	
	/**
	 * The first dictionary is always accepted; after that only a strictly higher version replaces
	 * it. Example: holding version 3, an incoming 3 is ignored and a 4 is taken. The argument must
	 * be non-null, since its version is read.
	 */
	public void setErrorCodes(ErrorCodesDictionary dictionary) {
		if (errorCodes == null) {
			errorCodes = dictionary;
		}
		if (dictionary.getVersionNumber() > errorCodes.getVersionNumber()) {
			errorCodes = dictionary;
		}
	}
	
	/**
	 * Starts the dictionary download. The reply goes to the ErrorDictionaryReceiver's
	 * PendingIntent, not back here, and a failure to start is only logged.
	 */
	public void requestErrorCodes() {
		try {
			errorCodesReceiver = new ErrorDictionaryReceiver();
			
			PendingIntent pending = errorCodesReceiver.createPendingIntent(context);
			ErrorCodesDictionaryTask errorCodesTask = new ErrorCodesDictionaryTask(pending, context);
			errorCodesTask.doExecute();
		} catch (Exception e) {
			Logger.error("ErrorCodesDictionaryTask ERROR", e.getMessage());
		}
		
	}

	/**
	 * Fetches the lists the booking form offers: deposits, vehicle types and destinations. Each
	 * list replaces the one held when it arrives; a failure is only logged and keeps it.
	 */
	@SuppressWarnings("unchecked")
	public void requestBookingLists() {
		// The three requests run independently, so the lists arrive in any order and each stays
		// null until its first reply. Each receiver unregisters itself after its one reply.
		new DepositiTask(new ResponseReceiver() {
			@Override
			public void handleResponse(Context ctx, Intent intent) {
				// The extra is cast without a check, so the task must send a list of the expected
				// element type.
				deposits = (List<Depositi>) intent.getSerializableExtra("data");
				unregister(ctx);
			}
		}.createPendingIntent(context), context).doExecute();
		new TipologieVeicoloTask(new ResponseReceiver() {
			@Override
			public void handleResponse(Context ctx, Intent intent) {
				vehicleTypes = (List<VehicleType>) intent.getSerializableExtra("data");
				unregister(ctx);
			}
		}.createPendingIntent(context), context).doExecute();
		new DestinazioniTask(new ResponseReceiver() {
			@Override
			public void handleResponse(Context ctx, Intent intent) {
				destinations = (List<Destinazioni>) intent.getSerializableExtra("data");
				unregister(ctx);
			}
		}.createPendingIntent(context), context).doExecute();
	}
	

}
