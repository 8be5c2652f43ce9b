/*
 * Stand-in alias for the support library's Fragment under its obfuscated name
 * (android.support.v4.a.i). Each lifecycle callback the code overrides under an obfuscated name
 * is called from the real callback, and its base body calls the real super callback, so a
 * subclass that calls super.x() reaches Fragment.onDestroy() as the support library requires.
 */
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class i extends Fragment {

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreate. */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    /** onActivityCreated. */
    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    /** onSaveInstanceState. */
    public void e(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        e(outState);
    }

    /** onAttach(Activity). */
    public void a(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Activity activity) {
        a(activity);
    }

    /** onDetach. */
    public void e() {
        super.onDetach();
    }

    @Override
    public void onDetach() {
        e();
    }

    /** onStart. */
    public void f() {
        super.onStart();
    }

    @Override
    public void onStart() {
        f();
    }

    /** onStop. */
    public void g() {
        super.onStop();
    }

    @Override
    public void onStop() {
        g();
    }

    /** onDestroyView. */
    public void h() {
        super.onDestroyView();
    }

    @Override
    public void onDestroyView() {
        h();
    }

    /** onResume. */
    public void v() {
        super.onResume();
    }

    @Override
    public void onResume() {
        v();
    }

    /** onPause. */
    public void w() {
        super.onPause();
    }

    @Override
    public void onPause() {
        w();
    }

    /** onDestroy. */
    public void x() {
        super.onDestroy();
    }

    @Override
    public void onDestroy() {
        x();
    }

    /** onActivityResult. */
    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** onCreateOptionsMenu. */
    public void a(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    /** onPrepareOptionsMenu. */
    public void a(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        a(menu);
    }

    /** onOptionsItemSelected. */
    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    /** setHasOptionsMenu. */
    public void d(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /** setArguments. */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getArguments. */
    public final Bundle j() {
        return getArguments();
    }

    /** getContext. */
    public Context l() {
        return getContext();
    }

    /** getActivity. */
    public final android.support.v4.app.FragmentActivity m() {
        return getActivity();
    }

    /** getResources. */
    public final Resources n() {
        return getResources();
    }

    /** getFragmentManager, wrapped. */
    public final n o() {
        return getFragmentManager() == null ? null : new n(getFragmentManager());
    }

    /** getChildFragmentManager, wrapped. */
    public final n p() {
        return new n(getChildFragmentManager());
    }

    /** isAdded. */
    public final boolean r() {
        return isAdded();
    }

    /** getView. */
    public View u() {
        return getView();
    }

    /** startActivity. */
    public void a(Intent intent) {
        startActivity(intent);
    }
}
