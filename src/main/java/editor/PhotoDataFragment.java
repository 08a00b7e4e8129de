/*
 * Base fragment for editor screens that take a PhotoData from the host activity, show progress,
 * show timed hints, request runtime permissions and react to an activity-scoped EditorViewModel.
 * onAttach grabs the activity's progress view, onCreate gets and binds the view model, reads
 * arguments and builds the Handler, and onViewCreated either requests photo data or posts
 * processing of the data already held. Progress goes to the inline view when the activity supplies
 * one, otherwise to a ProgressDialog, and hideProgress undoes both. Storage access either goes
 * straight to saving through the view model or first passes a permission request whose rationale
 * dialog can retry it. onHiddenChanged and onDestroy detach the progress listener that
 * bindViewModel adds.
 */
package editor;

import app.android.BoolUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import activityresult.ResultDelegate;
import activityresult.ResultManager;

import data.SkyEraserDataHolder;

import geometry.DebugFlags;

import platform.Action;
import functions.BooleanCallback;

import lang.Unit;

import app.localization.Localizer;

import app.logging.Logger;

import state.SignInState;

import app.ui.list.ActivityBackClickListener;

import observer.BooleanWatcher;

import resources.AnimIds;
import resources.ViewIds;

import rs.core.event.EventListener;

import app.storage.LandscapeStorage2;

import systemui.EdgeBlendMaskController;

import viewmodel.EditorViewModel;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.saf.LandscapeStorage;
import yo.lib.mp.model.storage.YoStorage;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.mp.core.PhotoData;
import yo.skyeraser.ui.view.TransientNotification;
import yo.ui.view.ProgressView;

import java.util.Objects;

public abstract class PhotoDataFragment extends Fragment {
	/**
	 * Called at once with true below API 23 or when already granted, otherwise later from
	 * onRequestPermissionsResult.
	 */
	public interface PermissionCallback {
		void onResult(boolean granted);
	}

	/**
	 * The single outstanding permission request; requestPermission overwrites it, so only the
	 * latest callback can ever fire.
	 */
	private class PermissionRequest {

		private PermissionCallback callback;
		private int requestCode;
		private final String permission;

		public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
			this.callback = callback;
			this.requestCode = requestCode;
			this.permission = permission;
		}

	}

	/**
	 * Hides the toast only if no newer hint was shown since it was scheduled.
	 */
	private class HideToastRunnable implements Runnable {
		/**
		 * Snapshot of toastStartTime at scheduling; hideToast resets the field to zero, so a
		 * runnable left over from a hint already hidden also does nothing.
		 */
		private long startTime;

		private HideToastRunnable(long startTime) {
			this.startTime = startTime;
		}

		@Override
		public void run() {
			if (toastStartTime != startTime || toastView == null) return;
			hideToast();
		}
	}

	/**
	 * Passed to every Logger call here, so log lines from each subclass can be told apart.
	 */
	protected final String logTag;

	/**
	 * Non-null only while the fallback dialog is up; showProgressDialog checks it to avoid a
	 * second dialog and dismissProgressDialog clears it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The hint currently on screen, or null; hideToast clears it as soon as the fade-out starts.
	 */
	private View toastView;
	/**
	 * Taken from the host activity in onAttach; when null, progress falls back to progressDialog.
	 */
	private ProgressView progressView;
	/**
	 * True when onCreate receives a Bundle written by onSaveInstanceState.
	 */
	private boolean restored;
	/**
	 * This flag and finishOnExit come from the fragment arguments in onCreate and stay false
	 * without them.
	 */
	private boolean saveOnExit;
	private boolean finishOnExit;
	private EditorViewModel viewModel;

	/**
	 * Created in onCreate and used both for delayed hint hiding and for the deferred load posted
	 * in onViewCreated.
	 */
	private Handler handler;

	private boolean modified;

	/**
	 * Time of the latest hint in milliseconds, or zero after hideToast.
	 */
	private long toastStartTime;
	private PermissionRequest pendingPermissionRequest;
	/**
	 * Created in onCreate with onChange feeding updateProgress; disposed and set to null in
	 * onDestroy.
	 */
	private BooleanWatcher backHandler;
	/**
	 * Installed as viewModel.onRetry, so a retry from the view model goes through
	 * ensureLandscapeStorage(true).
	 */
	private final Action backAction = () -> retryInit();
	private final ResultDelegate resultDelegate;
	private final BooleanCallback messageHandler = value -> handleMessage((SignInState) value);
	private final BooleanCallback landscapeChangeHandler = value -> onLandscapeUpdated((Boolean) value);
	/**
	 * Kept in a field because removeListener needs the same instance that bindViewModel added.
	 */
	private EventListener progressListener = value -> onProgressChanged((Boolean) value);
	private ResultManager resultManager;

	/**
	 * The result plumbing is built here, before any lifecycle callback, so onActivityResult always
	 * has a resultManager to forward to.
	 */
	public PhotoDataFragment(String logTag) {
		this.logTag = logTag;
		this.resultManager = new ResultManager(11);
		this.resultDelegate = new ResultDelegate(this, resultManager);
	}

	/**
	 * Reached when storage permission is granted or the landscape storage is already initialized;
	 * it asks the view model to save the landscape.
	 */
	private void resetViewModel(boolean showRetry) {
		viewModel.saveLandscape();
	}

	/**
	 * Requests WRITE_EXTERNAL_STORAGE with request code 11; the answer reaches
	 * onStoragePermissionResult, which saves or shows the rationale whose Retry comes back here.
	 */
	private void requestStoragePermission(boolean showRetry) {
		requestPermission(
				granted -> onStoragePermissionResult(showRetry, granted),
				Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
	}

	private void updateProgress(boolean isGranted) {
		if (isGranted) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	/**
	 * Runs from onViewCreated, so getView() is set; it needs an AppCompatActivity host and a
	 * layout with R.id.toolbar, whose navigation click goes to ActivityBackClickListener.
	 */
	private void setupToolbar() {
		View view = getView();
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new ActivityBackClickListener(getActivity()));
		ActionBar ab = activity.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		setHasOptionsMenu(true);
	}

	/**
	 * Read by updateActionBar on every start and each time the fragment is shown again.
	 */
	protected abstract String getActionBarTitle();

	/**
	 * Uses the landscape storage directly when SAF is available, otherwise asks for the storage permission first.
	 */
	protected void checkLandscapeStorage(boolean cause) {
		if (LandscapeStorage2.isSafAvailable()) {
			ensureLandscapeStorage(cause);
			return;
		}

		requestStoragePermission(cause);
	}

	/**
	 * Also set to true by onLandscapeUpdated after a successful save; read through isModified.
	 */
	protected void setModified(boolean value) {
		modified = value;
	}

	protected boolean isFinishOnExit() {
		return finishOnExit;
	}

	protected boolean isSaveOnExit() {
		return saveOnExit;
	}

	/**
	 * Subclasses override this; it is passed to EdgeBlendMaskController in onViewCreated and gates
	 * updateStatusBar.
	 */
	protected boolean hasSystemUiOverlay() {
		return false;
	}

	/**
	 * Duration -1 schedules no hide, so the hint stays until the next hint or an explicit
	 * hideToast.
	 */
	protected void showHint(ViewGroup toastHolder, String message) {
		showHintInternal(toastHolder, message, false, -1);
	}

	/**
	 * For example a duration of 3000 posts a hide 3000 ms later that is skipped if another hint
	 * has replaced this one by then.
	 */
	protected void showHintWithDuration(ViewGroup toastHolder, String message, long duration) {
		showHintInternal(toastHolder, message, false, duration);
	}

	/**
	 * leaveSelf picks showPersistent over showTransient when the appear animation starts.
	 */
	protected void showHintInternal(ViewGroup toastHolder, String message, final boolean leaveSelf, final long duration) {
		Logger.debug(logTag, "showHint: message=%s", message);

		if (toastView != null) {
			hideToast();
		}

		// The old hint is already fading out at this point even if the fragment is detached and
		// nothing new is shown.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		final TransientNotification transientView;
		// The first call inflates the notification into the empty holder; later calls reuse child
		// 0, so the holder is expected to hold only that view.
		if (toastHolder.getChildCount() == 0) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			transientView = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, toastHolder, false);
			toastHolder.addView(transientView);
		} else {
			transientView = (TransientNotification) toastHolder.getChildAt(0);
		}
		TextView textView = transientView.findViewById(R.id.message);
		textView.setText(message);
		toastView = transientView;

		Animation animation = AnimationUtils.loadAnimation(transientView.getContext(), AnimIds.appear);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (leaveSelf) {
					transientView.showPersistent();
				} else {
					transientView.showTransient();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Set visible explicitly because hideToast leaves a reused view INVISIBLE.
				transientView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		transientView.startAnimation(animation);

		// Field and local get the same value so the runnable below matches only while this hint is
		// still the latest.
		long startTime = toastStartTime = System.currentTimeMillis();

		// Zero or a negative duration, as showHint passes, schedules no hide.
		if (duration > 0) {
			handler.postDelayed(new HideToastRunnable(startTime), duration);
		}
	}

	/**
	 * Cancel only closes the dialog; Retry requests the permission again with the same showRetry,
	 * so the cycle repeats until granted or cancelled.
	 */
	public void showPermissionRationale(boolean showRetry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = Localizer.get(Localizer.get("New landscape"));
		builder.setMessage(Localizer.get("YoWindow requires a permission to store the landscape before using it."))
				.setCancelable(true)
				.setTitle(title)
				.setNegativeButton(Localizer.get("Cancel"), PhotoDataFragment::onCancelClicked)
				.setPositiveButton(Localizer.get("Retry"), (dialog, i) -> {
					onRetryPermissionClicked(showRetry, dialog, i);
				});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Throws NullPointerException when landscapeInfo is null, and also when getPhotoData returns
	 * null.
	 */
	protected LandscapeInfo getLandscapeInfo() {
		return Objects.requireNonNull(getPhotoData().landscapeInfo);
	}

	/**
	 * Prefers the inline progress view and uses the dialog only when the activity supplied none.
	 */
	protected void showProgress() {
		Logger.log(logTag, "showProgress");
		if (progressView != null) {
			showProgressView();
		} else {
			showProgressDialog();
		}
	}

	/**
	 * Returns null when the host activity does not implement LandscapeCallbacks.
	 */
	public LandscapeCallbacks getLandscapeCallbacks() {
		if (getActivity() instanceof LandscapeCallbacks) {
			return (LandscapeCallbacks) getActivity();
		}
		return null;
	}

	/**
	 * Non-cancelable and indeterminate; does nothing when detached or when a dialog is already
	 * showing.
	 */
	protected void showProgressDialog() {
		FragmentActivity activity = getActivity();
		if (activity == null || progressDialog != null) return;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(Localizer.get("Please wait..."));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * Null when detached or when the host is not a SkyEraserDataHolder, which requiresPhotoData
	 * treats as needing a request.
	 */
	protected PhotoData getPhotoData() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof SkyEraserDataHolder) {
			return ((SkyEraserDataHolder) activity).getPhotoData();
		} else {
			return null;
		}
	}

	protected void showProgressView() {
		if (progressView == null) return;
		progressView.setVisibility(View.VISIBLE);
		ProgressBar progressBar = progressView.findViewById(R.id.progress_bar);
		progressBar.setIndeterminate(true);
		TextView textView = progressView.findViewById(ViewIds.text_view);
		textView.setText(Localizer.get("Please wait..."));
	}


	/**
	 * Throws ClassCastException when the host is not a SkyEraserActivity.
	 */
	protected SkyEraserActivity getSkyEraserActivity() {
		return (SkyEraserActivity) getActivity();
	}

	/**
	 * A mismatched host is rethrown with its class name in the message; a null activity casts fine
	 * and returns null.
	 */
	public synchronized SkyEraserDataHolder getDataHolder() {
		FragmentActivity activity = getActivity();

		try {
			return (SkyEraserDataHolder) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName() + " must implement SkyEraserDataHolder");
		}
	}

	/**
	 * Quietly does nothing when detached or when the activity has no support action bar.
	 */
	protected void updateActionBar() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity == null || activity.getSupportActionBar() == null) {
			return;
		}
		activity.getSupportActionBar().setTitle(getActionBarTitle());
	}

	protected EditorViewModel getViewModel() {
		return viewModel;
	}

	/**
	 * Looks only at the inline progress view; the dialog state is not consulted.
	 */
	public boolean isProgressShowing() {
		if (isProgressViewVisible()) {
			return true;
		}

		return false;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * toastStartTime is reset first so every pending HideToastRunnable fails its match; the
	 * fade-out runs on the local copy because toastView is cleared before it ends.
	 */
	protected void hideToast() {
		toastStartTime = 0L;
		if (toastView == null) return;
		Logger.debug(logTag, "hideToast");
		final View view = toastView;
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), AnimIds.disappear);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE rather than GONE keeps the holder's layout space while it is hidden.
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.startAnimation(animation);
		toastView = null;
	}

	/**
	 * Both paths are closed regardless of which one showProgress used.
	 */
	protected void hideProgress() {
		Logger.log(logTag, "hideProgress");
		if (progressView != null) {
			hideProgressView();
		}

		dismissProgressDialog();
	}

	protected void dismissProgressDialog() {
		if (progressDialog == null) return;
		progressDialog.cancel();
		progressDialog = null;
	}

	protected void hideProgressView() {
		if (progressView == null) return;
		progressView.setVisibility(View.GONE);
	}

	protected boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected boolean isProgressViewVisible() {
		return progressView != null && progressView.getVisibility() == View.VISIBLE;
	}

	public boolean isRestored() {
		return restored;
	}

	/**
	 * Runs from onCreate and whenever the fragment is shown again; because the view model is
	 * scoped to the activity, the handler fields belong to whichever fragment bound last.
	 */
	protected void bindViewModel() {
		viewModel.progressSignal.addListener(progressListener);
		viewModel.onMessage = messageHandler;
		viewModel.onLandscapeSaved = landscapeChangeHandler;
		viewModel.onRetry = backAction;
	}

	/**
	 * Subclass hook; the default hides progress once a landscape save succeeds.
	 */
	protected void onLoadComplete() {
		hideProgress();
	}

	/**
	 * Reached from a finished photo request or from the deferred load; the default hides progress
	 * started by requestPhotoDataFor.
	 */
	public void onPhotoDataLoaded(PhotoData photoData) {
		Logger.log(logTag, "onPhotoDataLoaded");
		hideProgress();
	}

	/**
	 * Forwards every result to resultManager, the object the constructor built with 11.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		resultManager.onActivityResult(requestCode, resultCode, data, null);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Requires a SkyEraserActivity host; the view is captured here so progress can use it from
		// onCreate onward.
		progressView = ((SkyEraserActivity) requireActivity()).getProgressView();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(logTag, "onCreate: state=%s", savedInstanceState);
		// Scoped to the activity, so all fragments of that activity share this view model.
		viewModel = ViewModelProviders.of(requireActivity()).get(EditorViewModel.class);
		bindViewModel();
		handler = new Handler();

		Bundle args = getArguments();
		if (args != null) {
			saveOnExit = args.getBoolean("arg_save_on_exit", false);
			finishOnExit = args.getBoolean("arg_finish_on_exit", false);
		}
		if (savedInstanceState != null && savedInstanceState.getBoolean("extra_restored")) {
			restored = true;
		}

		// Has to follow the view model binding above only by convention; nothing else here reads
		// it before onDestroy.
		backHandler = new BooleanWatcher();
		backHandler.onChange = value -> this.onPermissionResult((Boolean) value);
	}

	@Override
	public void onDestroy() {
		Logger.debug(logTag, "onDestroy");
		// Cleanup mirrors onCreate: result handling, the watcher and the progress listener are all
		// released.
		resultManager.dispose();
		backHandler.dispose();
		backHandler = null;
		viewModel.progressSignal.removeListener(progressListener);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Logger.debug(logTag, "onDestroyView");
		// recycle runs before hideProgress, so subclasses release their resources while progress
		// is still up; the dialog is then dismissed before the view goes.
		recycle();
		hideProgress();
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Logger.debug(logTag, "onHiddenChanged: hidden=%s", hidden);
		super.onHiddenChanged(hidden);
		// Hidden fragments stop reacting to progress; showing again rebinds and refreshes the
		// title.
		if (hidden) {
			viewModel.progressSignal.removeListener(progressListener);
		} else {
			bindViewModel();
			updateActionBar();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
		// Ignored when no request is pending, when DebugFlags.contains rejects the pending
		// permission, or when the request code differs.
		if (pendingPermissionRequest == null) return;
		if (!DebugFlags.contains(permissions, pendingPermissionRequest.permission)) return;
		if (pendingPermissionRequest.requestCode == requestCode) {
			// Only results[0] is read because requestPermission always asks for a single
			// permission; the pending request is cleared after its callback.
			pendingPermissionRequest.callback.onResult(results[0] == PackageManager.PERMISSION_GRANTED);
			pendingPermissionRequest = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log(logTag, "onResume");
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		Logger.debug(logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Marks the state so a recreated fragment sees restored as true in onCreate.
		outState.putBoolean("extra_restored", true);
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.log(logTag, "onStart");
		updateActionBar();
	}

	@Override
	public void onStop() {
		Logger.log(logTag, "onStop");
		super.onStop();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// True when PhotoData is missing, disposed or has no photo.
		boolean requiresPhotoData = requiresPhotoData();

		Logger.log(logTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);

		if (requiresPhotoData) {
			requestPhotoData();
		} else {
			// Posted so onPhotoDataLoaded runs after this callback and any subclass onViewCreated
			// have returned.
			handler.post(() -> onDeferredLoad());
		}
		FragmentActivity activity = getActivity();
		EdgeBlendMaskController.update(activity, (ViewGroup) activity.getWindow().getDecorView(), hasSystemUiOverlay(), false);

		setupToolbar();
	}

	/**
	 * Does nothing unless the subclass reports a system UI overlay.
	 */
	public void updateStatusBar(boolean isStatusBarOpaque) {
		if (hasSystemUiOverlay()) {
			FragmentActivity activity = getActivity();
			EdgeBlendMaskController.update(activity, (ViewGroup) activity.getWindow().getDecorView(), isStatusBarOpaque, false);
		}
	}

	public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
		// Runtime permissions start at API 23, so below it the callback reports granted at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			callback.onResult(true);
		} else {
			if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				callback.onResult(true);
			} else {
				// Replaces any earlier pending request, whose callback will then never run.
				pendingPermissionRequest = new PermissionRequest(requestCode, callback, permission);
				requestPermissions(new String[]{permission}, requestCode);
			}
		}
	}

	protected void recycle() {
		Logger.debug(logTag, "recycle");
	}

	private Unit retryInit() {
		ensureLandscapeStorage(true);
		// Returns null to satisfy the Unit return type that Action expects.
		return null;
	}

	private Unit handleMessage(SignInState e) {
		showMessage(e);
		return null;
	}

	/**
	 * Only a true value is handled; getLandscapeCallbacks() is dereferenced here, so the host must
	 * implement LandscapeCallbacks.
	 */
	private Unit onLandscapeUpdated(Boolean e) {
		if (e) {
			getLandscapeCallbacks().setResultParam("param_landscape_updated", true);
			if (viewModel != null) {
				// Stores the saved landscape's id as a result parameter next to the updated flag.
				getLandscapeCallbacks().setResultParam("param_new_landscape", viewModel.landscape.getId());
			}
			setModified(true);
			onLoadComplete();
		}
		return null;
	}

	private void onProgressChanged(Boolean isBusy) {
		if (isBusy) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	private Unit onPermissionResult(Boolean isGranted) {
		updateProgress(isGranted);
		return null;
	}

	private void onDeferredLoad() {
		processCurrentPhotoData();
	}

	private void onPhotoRequestFinished(PhotoData photoData) {
		Logger.log(logTag, "onRequestFinished");
		onPhotoDataLoaded(photoData);
	}

	private void onStoragePermissionResult(boolean showRetry, boolean isGranted) {
		// A denial shows the rationale dialog; a grant goes straight to saving.
		if (!isGranted) {
			showPermissionRationale(showRetry);
		} else {
			resetViewModel(showRetry);
		}
	}

	/**
	 * For example a PhotoData whose photo is null still counts as missing and triggers a new
	 * request.
	 */
	protected boolean requiresPhotoData() {
		PhotoData photoData = getPhotoData();
		return photoData == null || photoData.isDisposed() || photoData.photo == null;
	}

	/**
	 * Empty because the positive button closes the dialog by itself.
	 */
	private static void onOkClicked(DialogInterface dialog, int which) {

	}

	private void onRetryPermissionClicked(boolean showRetry, DialogInterface dialog, int i) {
		requestStoragePermission(showRetry);
	}

	private static void onCancelClicked(DialogInterface dialog, int which) {
	}

	/**
	 * Does nothing when the host has no PhotoData, leaving the screen without a load callback.
	 */
	private void processCurrentPhotoData() {
		PhotoData photoData = getPhotoData();
		if (photoData != null) {
			onPhotoDataLoaded(photoData);
		}
	}

	/**
	 * Final shortcut that always requests position 0.
	 */
	public final void requestPhotoData() {
		requestPhotoDataFor(0);
	}

	/**
	 * Progress is shown before the request so the default onPhotoDataLoaded has something to hide
	 * when the holder calls back.
	 */
	public void requestPhotoDataFor(int position) {
		Logger.log(logTag, "requestPhotoData");
		showProgress();
		getDataHolder().requestPhotoData(position, shouldLoadPhoto(), photoData -> onPhotoRequestFinished(photoData));
	}

	public abstract boolean shouldLoadPhoto();

	/**
	 * Static so it can be shown without a fragment; not cancelable, so only OK closes it.
	 */
	public static void showOutOfMemoryDialog(Activity activity) {
		androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(activity);
		String message = Localizer.get("Not enough memory.") + "\n" + Localizer.get("Editing is not available.");
		b.setMessage(message);
		b.setCancelable(false);
		b.setPositiveButton("OK", PhotoDataFragment::onOkClicked);
		b.show();
	}

	private void showMessage(SignInState e) {
		// The duration argument comes from BoolUtils.boolToInt(e.longDuration), and Toast reads 0
		// as LENGTH_SHORT and 1 as LENGTH_LONG.
		Toast.makeText(getActivity(), e.message, BoolUtils.boolToInt(e.longDuration)).show();
	}

	private void ensureLandscapeStorage(boolean cause) {
		// Either branch ends in viewModel.saveLandscape(), directly or through resetViewModel; the
		// cast requires the storage access to be a LandscapeStorage.
		if (((LandscapeStorage) YoStorage.getLandscapeStorageAccess()).isInitialized()) {
			resetViewModel(cause);
		} else {
			viewModel.saveLandscape();
		}
	}
}
