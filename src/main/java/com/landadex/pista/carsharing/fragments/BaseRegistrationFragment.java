/*
 * Empty abstract Fragment base that the email registration step extends.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.Fragment;

public abstract class BaseRegistrationFragment extends Fragment {
}
