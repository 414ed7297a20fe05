/*
 * Fragment base class that writes a verbose log line for each lifecycle callback it overrides,
 * then defers to the base Fragment. Each override logs through Logger.v before calling super and
 * adds no other behaviour. The tag comes from getClass().getSimpleName(), which is the runtime
 * class, so a subclass logs under its own name rather than PFragment.
 */
package uy.ixtera.multimedios.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uy.ixtera.multimedios.utils.Logger;

public class PFragment extends Fragment {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The message is the method name read from index 2 of the current thread's stack trace.
		// The log is written before super runs, so it comes before anything the base Fragment does
		// for this step.
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onStart();
	}

	@Override
	public void onResume() {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onPause();
	}

	@Override
	public void onStop() {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onStop();
	}

	@Override
	public void onDetach() {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		// Returns whatever the base Fragment builds; a subclass that needs its own view overrides
		// this method, as the other fragments do.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onAttach(final Activity activity) {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		Logger.v(getClass().getSimpleName(), Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onActivityCreated(savedInstanceState);
	}
	
	
}
