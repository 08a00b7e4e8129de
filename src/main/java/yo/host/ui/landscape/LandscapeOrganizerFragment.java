/*
 * Drives the landscape organizer screen: a vertical RecyclerView of category rows, where most rows
 * hold their own horizontal RecyclerView of landscape items. LandscapeCategoriesViewModel pushes
 * categories, item and category state changes, scroll requests, dialogs and action requests
 * through the callbacks and signals wired in doCreateView. The fragment turns them into adapter
 * notifications, scrolls, dialogs, toasts and startActivityForResult calls, and hands activity and
 * permission results back to the view model. categoryListViews maps each bound category id to its
 * inner list so later state changes can reach it. lastScrollState and scrollHandled let a scroll
 * request be applied once, either right away or when its category row is bound later. The view
 * model is created in doCreateView and started in onViewCreated, so both must run before other
 * callbacks use it.
 */
package yo.host.ui.landscape;

import app.android.BoolUtils;
import app.android.BundleToMap;
import app.android.DimensionUtils;
import app.android.DrawableUtils;
import app.android.MapToBundle;
import androidutil.PhotoIntents;
import androidutil.ToastDurations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.Permission;
import permission.PermissionCallback;

import ads.AdController;

import adsconfig.LiveButtonController;


import billing.BillingState;

import app.ui.ActivityUtils;

import geometry.DebugFlags;

import camera.CameraIntents;
import camera.PhotoFileProvider;

import collectionutil.ListUtils;

import commonres.Anims;
import commonres.Colors;
import commonres.Dimens;
import commonres.Drawables;

import config.AppFlags;

import dialogs.CreateLandscapeDialog;
import dialogs.LandscapeTypeDialog;
import dialogs.ProgressDialogBuilder;

import display.ScreenSize;

import editor.SkyEraserIntents;

import app.editor.SkyEraserResult;

import hostui.ActivityResultHandler;
import base.BaseFragment;
import hostui.FlowController;
import hostui.MenuItemData;
import hostui.PurchaseRequest;

import i18n.Translations;

import icon.IconTransform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import landscapeaction.SkyEraserLauncher;
import landscapeaction.SkyEraserLaunchers;
import app.landscape.SurpriseAdapter;
import app.landscape.SurpriseDialog;

import app.mask.MaskIntents;

import organizer.ActionModeState;
import organizer.CategoryState;
import viewmodel.CategoryViewItem;
import organizer.CreateLandscapeEvent;
import organizer.CreateLandscapeRequest;
import organizer.ItemScrollState;
import organizer.ItemState;
import organizer.LandscapeCategoriesViewModel;
import organizer.LandscapeState;
import viewmodel.LandscapeViewItem;
import organizer.MenuEntry;
import organizer.UnlockState;

import app.ui.list.ActionModeCallback;
import app.ui.list.ActionModeController;
import app.ui.list.ActivityBackClickListener;
import app.ui.list.BindableItemViewHolder;
import app.ui.list.CategoryItemViewHolder;
import app.ui.list.ItemViewHolder;
import app.ui.list.LoadingPlaceholderViewHolder;
import organizerbase.WideLandscapeViewHolder;

import organizerdiff.CategoryDiffCallback;

import organizeritems.BannerViewHolder;
import organizeritems.CategoryActionsListener;
import id.CategoryViewModel;
import organizeritems.CreateLandscapeListener;
import organizeritems.CreateLandscapeViewHolder;
import organizeritems.LandscapeItemViewHolder;
import organizeritems.RandomCategoryViewHolder;
import organizeritems.RandomLandscapeListener;

import organizerres.Ids;
import organizerres.Layouts;

import organizerutil.OrganizerMenu;
import organizerutil.ThumbnailSizes;

import app.cover.FooterAdapter;
import organizerview.PickerController;

import params.OrganizerParams;

import pending.PendingActions;

import permission.PermissionHelper;

import app.logging.Logger;
import platform.Platform;

import removal.RemovedItemHandler;

import app.reporting.Crashlytics;

import resultcode.ResultCodes;

import results.ActivityResults;

import rs.core.MpLoggerKt;
import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.core.task.TaskEvent;
import rs.lib.mp.pixi.Size;

import showcase.ShowcaseFactory;

import system.SystemHelper;

import thumbnails.IconLoader;
import thumbnails.ImageLoader;
import thumbnails.ThumbnailLoader;

import events.ActivityResultData;
import state.CommentsStatus;
import uistate.LandscapeType;
import uistate.LoadingState;
import uistate.LoadingStateItem;
import uistate.PermissionRequest;
import uistate.PhotoEditorRequest;
import parcel.ParcelableMap;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uistate.ProgressDialogState;
import rs.lib.mp.ui.ToastMessage;

import viewutil.ViewUtils;

import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.host.ui.landscape.view.CategoryActionsView;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi;
import yo.ui.view.ProgressView;

public class LandscapeOrganizerFragment extends BaseFragment {
    static {
        // Runs once when the class loads, before any instance exists, so vector drawables
        // referenced from resources work for every view this fragment inflates.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The unlock progress dialog currently on screen. showProgressDialog sets it, and it is
     * cleared when the dialog is dismissed or when updateUnlockDialog receives a hidden state.
     */
    private AlertDialog loadingDialog;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Created lazily by getOrCreateThumbnailListener. One instance is shared by every item view
     * holder in every category.
     */
    private CategoryViewModel thumbnailListener;
    /**
     * The first child of concatAdapter, followed by the footer adapter, so a category index here
     * is also its position in the outer list.
     */
    private CategoryAdapter categoryAdapter;
    private ConcatAdapter concatAdapter;
    /**
     * Set by startCamera before the camera is launched, saved in onSaveInstanceState and restored
     * in onViewCreated, then read and cleared when the result for request code 2 arrives.
     */
    private Uri photoFileUri;
    private LandscapeCategoriesViewModel viewModel;

    /**
     * Views disabled while a category is being edited; re-enabled on resume.
     */
    private List disabledViews = new ArrayList();
    /**
     * The most recent scroll request. CategoryViewHolderImpl.bindItem checks it while
     * scrollHandled is false, so a category bound after the request still gets scrolled.
     */
    private ItemScrollState lastScrollState;
    /**
     * Computed once in doCreateView. It sets item widths, loader target sizes and several scroll
     * offsets.
     */
    private int thumbnailSize;
    /**
     * Reset to false by every new scroll request. It is set to true once the request is applied or
     * found unnecessary, which stops bindItem from repeating the scroll.
     */
    private boolean scrollHandled;
    private AdController adController;
    private LinearLayoutManager layoutManager;
    private MaterialShowcaseView showcaseView;
    /**
     * Its height is the viewport that scrollToCategory uses to place a category row.
     */
    private View contentView;
    private SparseArray holdersByPosition = new SparseArray();
    /**
     * True while the landscape card activity launched by openLandscapeCard is in front. Meanwhile
     * onStop keeps ads running and onStart skips the banner refresh. It is cleared in onResume and
     * when the fragment is hidden.
     */
    private boolean cardOpened;
    /**
     * Dispatched with a null payload just before each action request from the view model is
     * handled.
     */
    public EventSignal actionStarted = new EventSignal();

    /**
     * Dispatched with a null payload at the start of every onActivityResult, before the result is
     * routed anywhere.
     */
    public EventSignal activityResultEvent = new EventSignal();
    /**
     * Loads the round icon of the selected landscape for the toolbar title. Its results go to
     * updateActionBarIcon.
     */
    private IconLoader iconLoader;
    /**
     * Custom title view that doCreateView adds to the toolbar. The menu-building methods return
     * early while it is still null.
     */
    private View actionBarView = null;
    private ProgressView progressView;
    private Drawable arrowForwardDrawable;
    private Drawable itemBackground;

    private Toolbar toolbar;
    private PermissionHelper permissionHelper;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Created in onCreate so it exists before doCreateView sets its callback. doDestroy clears
     * that callback.
     */
    private ActionModeController headerController;
    private PickerController pickerController;
    /**
     * Together with activityResultHandler, created anew for every purchase flow, replacing the
     * previous pair.
     */
    private FlowController flowController;
    /**
     * onActivityResult offers every result to this handler first, and a result it accepts goes no
     * further.
     */
    private ActivityResultHandler activityResultHandler;

    /**
     * Finds the "create_landscape" row, optionally scrolls it into view, and rebinds it. A null
     * event, an unloaded category list, or a list without that row is ignored.
     */
    private EventListener createLandscapeListener = new EventListener() {
        public void onCreateLandscapeEvent(CreateLandscapeEvent e) {
            if (e == null) {
                return;
            }
            List viewItemList = (List) LandscapeOrganizerFragment.this.viewModel.getCategories().getValue();
            if (viewItemList == null) return;
            int i = ListUtils.indexOf(viewItemList, new ListUtils.Matcher() {
                @Override
                protected boolean matches() {
                    return "create_landscape".equals(((CategoryViewItem) item).id);
                }
            });
            if (i < 0) return;
            if (e.scrollTo) {
                // scrollToPositionWithOffset places the row's top thumbnailSize pixels below the
                // top of the outer list, rather than flush against it.
                LandscapeOrganizerFragment.this.layoutManager.scrollToPositionWithOffset(i, LandscapeOrganizerFragment.this.thumbnailSize);
            }
            // Rebinds only that row, so the other categories keep their views and inner scroll
            // positions.
            LandscapeOrganizerFragment.this.categoryAdapter.notifyItemChanged(i);
        }

        @Override
        public void onEvent(Object event) {
            onCreateLandscapeEvent((CreateLandscapeEvent) event);
        }
    };

    /**
     * Set on every category's inner list, so item views scrolled out of one category can be reused
     * by another.
     */
    private final RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();

    /**
     * Maps a category id to the inner RecyclerView currently showing that category. bindItem adds
     * and moves entries, and onCategoryStateChanged drops the entry of a removed category.
     */
    private final Map categoryListViews = new HashMap();

    /**
     * Forwards the start and the end of a category edit from CategoryActionsView to the view
     * model.
     */
    private final CategoryActionsListener categoryActionsListener = new CategoryActionsListener() {
        @Override
        public void onEdit() {
            viewModel.onCategoryEdit();
        }

        @Override
        public void onDone() {
            viewModel.onCategoryEditDone();
        }
    };

    private final RandomLandscapeListener randomLandscapeListener = new RandomLandscapeListener() {
        @Override
        public void onItemClick(int position, LandscapeViewItem landscape) {
            viewModel.onItemClick(position, landscape);
        }
    };

    /**
     * Handles the create-landscape row. At most one showcase exists at a time: showShowcase
     * returns while one is shown, and closing it clears the field so a later call can create
     * another.
     */
    private final CreateLandscapeListener createLandscapeActionsListener = new CreateLandscapeListener() {
        // Called when the showcase closes. It notifies the view model if it still exists, then
        // frees the slot. It returns null because the callback expects a Kotlin Unit.
        private kotlin.Unit onShowcaseClosed() {
            if (viewModel != null) {
                viewModel.onShowcaseDismissed();
            }
            showcaseView = null;
            return null;
        }

        @Override
        public void showShowcase(View view) {
            if (showcaseView != null) {
                return;
            }
            showcaseView = ShowcaseFactory.create(requireActivity(), view, () -> onShowcaseClosed());
            showcaseView.show(requireActivity());
        }

        @Override
        public void onCreateClick() {
            viewModel.onCreateLandscapeClick();
        }

        @Override
        public void hideShowcase() {
            if (showcaseView != null) {
                showcaseView.hide();
            }
        }

        @Override
        public CreateLandscapeEvent getCreateLandscapeEvent() {
            return viewModel.getCreateLandscapeEvent().getValue();
        }

        @Override
        public void onSecondaryClick() {
            viewModel.onCreateLandscapeSecondaryClick();
        }

        @Override
        public void onInfoClick() {
            viewModel.onCreateLandscapeInfoClick();
        }
    };

    /**
     * Its retry and loading callbacks are set in onViewCreated. setScrollHandledOrSubmit retries
     * it while billing is pending, and onDestroyView disposes it.
     */
    private PendingActions pendingActions = new PendingActions();

    public LandscapeOrganizerFragment() {
        setLogTag("LandscapeOrganizerFragment");
    }

    private void onThumbnailsLoaded() {
        this.viewModel.onThumbnailsLoaded();
    }

    /**
     * A null request fails fast with a NullPointerException. The request's dialog state must be
     * visible, or showCreateLandscapeDialogAction throws.
     */
    private void onCreateLandscapeRequested(CreateLandscapeRequest request) {
        Objects.requireNonNull(request);
        this.showCreateLandscapeDialogAction(request.dialogState);
    }

    /**
     * Decides whether an item needs scrolling and, if so, offsets it inside its category's
     * horizontal list. Positions 0 and 1, and positions that isItemFullyVisible accepts, need no
     * scroll. Those cases mark the request handled and return. If the category's list is not bound
     * yet, the request stays pending for bindItem.
     */
    private void scrollToItem(int categoryIndex, int itemPost) {
        Logger.logf("LandscapeOrganizerFragment", "scrollToItem: %d -> %d", categoryIndex, itemPost);
        if (getActivity() == null) return;
        // Despite its name, justScroll is true when no scroll is needed: either the item is among
        // the first two, or it already fits on screen.
        boolean justScroll = itemPost < 2 || isItemFullyVisible(itemPost);
        RecyclerView rv;
        // Applies when category 0 is the one registered under "native" and it uses a grid layout.
        if (categoryIndex == 0 && (rv = (RecyclerView) this.categoryListViews.get("native")) != null
                && rv.getLayoutManager() instanceof GridLayoutManager) {
            // the native category is a two-row grid, so visibility is checked per column
            int columnIndex = itemPost / 2;
            // Example: itemPost 5 is in column 2. Column 2 needs a scroll only if
            // isItemFullyVisible(2) is false.
            if (columnIndex < 2 || isItemFullyVisible(columnIndex)) {
                this.scrollHandled = true;
                Logger.log("LandscapeOrganizerFragment", "scrollToItem: scroll NOT needed");
                return;
            }
        } else if (justScroll) {
            this.scrollHandled = true;
            Logger.log("LandscapeOrganizerFragment", "scrollToItem: scroll NOT needed");
            return;
        }

        // Assumes the categories are loaded and categoryIndex is within range.
        CategoryViewItem categoryViewItem = (CategoryViewItem) ((List) this.viewModel.getCategories().getValue()).get(categoryIndex);
        RecyclerView categoryView = (RecyclerView) this.categoryListViews.get(categoryViewItem.id);
        if (categoryView == null) {
            Logger.log("LandscapeOrganizerFragment", "scrollToItem: category NOT loaded yet");
            return;
        }
        Logger.logf("LandscapeOrganizerFragment", "scrollToItem: category=%s", categoryView.getTag());
        // The last item is brought into view with a plain scroll. scrollHandled stays false, so a
        // later bind of this category can apply lastScrollState again.
        if (itemPost == categoryView.getAdapter().getItemCount() - 1) {
            categoryView.scrollToPosition(itemPost);
        } else {
            this.scrollHandled = true;
            LinearLayoutManager itemLayoutManager = (LinearLayoutManager) categoryView.getLayoutManager();
            // Places the item half a thumbnail in from the list's start edge. Example:
            // thumbnailSize 151 gives Math.round(75.5) = 76 px.
            int offset = Math.round(this.thumbnailSize / 2f);
            itemLayoutManager.scrollToPositionWithOffset(itemPost, offset);
        }
    }

    private void onFooterClick() {
        this.viewModel.onFooterClick();
    }

    /**
     * The request code passes through unchanged, so onActivityResult can tell apart requests 11,
     * 12 and 13, which all open this picker.
     */
    private void startPhotoPicker(int i) {
        Intent intent = PhotoIntents.pickDocument();
        startActivityForResult(intent, i);
    }

    /**
     * Rebinds one item in the category list that owns the landscape. If that category has no bound
     * list, the thumbnail is dropped with a log line.
     */
    private void onThumbnailReady(ImageLoader.Result thumb) {
        int position = thumb.position;
        LandscapeViewItem landscape = thumb.item;
        RecyclerView itemList = (RecyclerView) this.categoryListViews.get(landscape.categoryId);
        if (itemList == null) {
            Logger.logf("LandscapeOrganizerFragment", "onThumbnailReady: list NOT found for %s", landscape.categoryId);
            return;
        }
        itemList.getAdapter().notifyItemChanged(position);
    }

    /**
     * Used when openPhotoEditorApp2 cannot start its activity. The OK button only closes the
     * dialog.
     */
    private void showFeatureMissingError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(Translations.get("Error"));
        builder.setMessage(Translations.get("Feature is missing"));
        builder.setPositiveButton(android.R.string.ok, (dialog, item) -> {
            onOkClick(dialog, item);
        });
        builder.show();
    }

    /**
     * Does nothing while a request with the same code is still in flight. Only the first requested
     * permission is checked: anything other than STORAGE throws, and STORAGE is asked as
     * WRITE_EXTERNAL_STORAGE. The answer reaches the callbacks registered in doCreateView through
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(PermissionRequest request) {
        boolean hasEvent = this.permissionHelper.isRequesting(request.requestCode);
        if (hasEvent) {
            Logger.log("LandscapeOrganizerFragment", "showPermissionDialog: permission dialog already shown");
            return;
        }
        Permission permission = request.permissions[0];
        if (permission != Permission.STORAGE) {
            throw new RuntimeException("Unsupported permission " + permission);
        }
        this.permissionHelper.request(request.requestCode, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"});
    }

    /**
     * A visible state updates the overlay; any other state hides it and drops its cancel
     * subscriber.
     */
    private kotlin.Unit onLoadingStateChanged(LoadingState state) {
        if (state.visible) {
            this.updateLoadingOverlay(state);
        } else {
            this.hideLoading();
        }
        return null;
    }

    /**
     * Shows the overlay, sets its text and cancelability, and routes cancel to the view model.
     */
    private void updateLoadingOverlay(LoadingState state) {
        // Earlier cancel subscribers are removed, so only one is active. hideLoading removes it.
        this.progressView.onCancel.removeAll();
        this.progressView.onCancel.subscribe((e) -> {
            onProgressCancel();
        });
        ViewUtils.setVisible(this.progressView, state.visible);
        String defaultText = Translations.get("Please wait...");
        // A null or empty state text falls back to the translated "Please wait...".
        String loadingText = !TextUtils.isEmpty(state.text) ? state.text.toString() : defaultText;
        this.progressView.setText(loadingText);
        this.progressView.setCancelable(state.cancelable);
    }

    /**
     * Invoked when the view model's category list changes. It copies the new list into the adapter
     * and rebinds every row.
     */
    private kotlin.Unit refreshAdapterAction() {
        this.refreshCategories();
        return null;
    }

    /**
     * The positive button opens this app's system settings for a result under the same request
     * code. When the user comes back, onActivityResult passes that code to the view model.
     */
    private void showStorageRationale(Integer requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(Translations.get("YoWindow needs an access to the Storage to restore the landscapes.") + " " + Translations.get("Enable Storage access in YoWindow system settings."));
        builder.setPositiveButton(Translations.format("Open {0}", Translations.appName()), (dialog, which) -> this.openAppSettings(requestCode, dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Static and takes the fragment explicitly. It sets the host activity's title, not the custom
     * toolbar title view.
     */
    private static void setTitleText(LandscapeOrganizerFragment me, String text) {
        me.requireActivity().setTitle(text);
    }

    /**
     * Builds the surprise menu from the selected landscape's manifest and shows it in a dialog.
     * With no selection it returns. An unknown landscape id throws. A landscape without a manifest
     * throws in strict mode, and otherwise is recorded and skipped. A missing surprise menu is
     * recorded and skipped unless dev mode is on; in dev mode it throws at requireNonNull.
     */
    private void showSurpriseMenu() {
        String landscapeId = this.viewModel.getOrganizerState().getSelectedLandscapeId();
        if (landscapeId == null) return;
        LandscapeInfo info = LandscapeInfoCollection.getOrNull(landscapeId);
        Objects.requireNonNull(info);
        if (!info.getHasManifest()) {
            if (DebugFlags.isStrictMode) throw new IllegalStateException("Landscape manifest missing for " + info.getId());
            Crashlytics.recordException(new IllegalStateException("Landscape manifest missing for " + info.getId()));
            return;
        }

        LandscapeSurpriseMenuUi surpriseMenu = info.getManifest().getSurpriseMenuUi();
        if (surpriseMenu == null && !DebugFlags.isDevMode) {
            Crashlytics.recordException(new IllegalStateException("Surprise menu missing"));
            return;
        }

        Objects.requireNonNull(surpriseMenu);
        List surpriseMenuItems = surpriseMenu.getChildren();
        // Menu rows are built in the same order as surpriseMenuItems, so the index the dialog
        // reports maps straight back to the matching item.
        List data = new ArrayList(surpriseMenuItems.size());
        for (int i = 0; i < surpriseMenuItems.size(); i++) {
            LandscapeSurpriseMenuItem menuItem = (LandscapeSurpriseMenuItem) surpriseMenuItems.get(i);
            MenuItemData item = new MenuItemData(menuItem.id, null, Translations.get(menuItem.label));
            item.emoji = menuItem.getEmoji();
            data.add(item);
        }
        FragmentActivity activity = this.requireActivity();
        SurpriseAdapter adapter = new SurpriseAdapter(activity, data);
        SurpriseDialog.showSurpriseDialog(activity, adapter, (Integer id) -> {
            return onSurpriseMenuItemSelected(surpriseMenuItems, id);
        }).show();
    }

    private void applyHeaderState(viewmodel.ActionModeState state) {
        headerController.onActionModeStateChanged(state);
    }

    /**
     * The cast means the state must be an UnlockState, which holds for states coming through
     * setOnUnlockState. Dismissing the dialog clears loadingDialog.
     */
    private void showProgressDialog(ProgressDialogState state) {
        ProgressDialogBuilder builder = new ProgressDialogBuilder(requireActivity());
        builder.onDismiss.subscribe((e) -> {
            clearLoadingDialog();
        });
        this.loadingDialog = builder.create(((UnlockState) state).dialogData);
        this.loadingDialog.show();
    }

    private kotlin.Unit handleCategoryStateAction(CategoryState state) {
        this.onCategoryStateChanged(state);
        return null;
    }

    /**
     * Rebinds every category row whose id is "banner". Each index from the view model's list is
     * used as an outer adapter position.
     */
    private void refreshBanner() {
        this.forEachBannerIndex(index -> {
            this.notifyItemChangedAt((Integer) index);
        });
    }

    private void scrollToCategoryItem(int categoryIndex, CategoryState state) {
        this.scrollToItem(categoryIndex, state.selectedItemIndex);
    }

    private void stopAds() {
        this.adController.stop();
    }

    /**
     * Toolbar menu click handler; the menu item is passed straight to onMenuItemSelected.
     */
    private boolean clearToolbarBackgroundsMenu(MenuItem item) {
        return this.onMenuItemSelected(item);
    }

    /**
     * Runs after the menu has been rebuilt. It makes every toolbar child transparent, including
     * menu item views the menu helper may have added.
     */
    private void clearToolbarBackgrounds() {
        for (int i = 0; i < this.toolbar.getChildCount(); i++) {
            View child = this.toolbar.getChildAt(i);
            if (child instanceof TextView) {
                child.setBackgroundColor(ContextCompat.getColor(this.requireActivity(), R.color.transparent));
            }
            child.setBackgroundColor(ContextCompat.getColor(this.requireActivity(), R.color.transparent));
        }
    }

    /**
     * Handles the "Yes" button of showConfirmDialog.
     */
    private void onConfirmClick(DialogInterface dialog, int which) {
        this.viewModel.onConfirm();
    }

    /**
     * Does nothing on its own; the dialog closes after the button click.
     */
    private static void onNegativeClick(DialogInterface dialog, int which) {
    }

    private static void onDialogCancel(DialogInterface dialog) {
    }

    /**
     * Applies a stored scroll request, or skips it if the fragment is detached. The category is
     * found by id. It is scrolled into view only when the request asks for that, and then the item
     * is scrolled within it.
     */
    private void applyScrollState(ItemScrollState scrollState) {
        if (getActivity() == null) {
            Logger.log("LandscapeOrganizerFragment", "onItemScrollStateChanged: skipping cause activity is null!");
            return;
        }

        int i = ListUtils.indexOf((List) this.viewModel.getCategories().getValue(), new CategoryMatcher(this, scrollState));
        if (scrollState.scrollToCategory) {
            this.scrollToCategory(i, scrollState.centerCategory);
        }
        this.scrollToItem(i, scrollState.itemPosition);
    }

    /**
     * Runs when the launcher task finishes. A null intent means there is nothing to open;
     * otherwise the intent starts under request code 17, the same code startActivityNowAction
     * uses.
     */
    private void launchRequestedIntent(SkyEraserLauncher service, TaskEvent event) {
        Intent intent = service.getIntent();
        if (intent == null) {
            return;
        }
        this.startActivityForResult(intent, 17);
    }

    /**
     * Maps the picker's loading flag onto the shared progress overlay.
     */
    private kotlin.Unit onPickerLoadingChanged(Boolean isLoading) {
        this.updateLoadingOverlay(new LoadingState(isLoading.booleanValue()));
        return null;
    }

    /**
     * A null message falls back to the translated "Error", shown as a short toast.
     */
    private kotlin.Unit showErrorMessageAction(String message) {
        this.showToastMessage(new ToastMessage(message == null ? Translations.get("Error") : message, false));
        return null;
    }

    private kotlin.Unit startActivityNowAction(Intent intent) {
        this.startActivityForResult(intent, 17);
        return null;
    }

    /**
     * Receives the index chosen in the landscape type dialog.
     */
    private kotlin.Unit selectLandscapeAt(Integer idx) {
        this.viewModel.onLandscapeTypeSelected(idx);
        return null;
    }

    /**
     * Only FlowController.Result.OK counts as confirmed; any other result is reported as
     * unconfirmed.
     */
    private void onDialogResult(FlowController.Result result) {
        boolean confirmed = result == FlowController.Result.OK;
        this.setScrollHandledOrSubmit(confirmed);
    }

    /**
     * Pads the toolbar spacer and the content section by the top inset of the status bar and
     * caption bar. Their other paddings are kept, and the insets are returned unchanged.
     */
    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        int typeMask = WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.captionBar();
        Insets inset = windowInsets.getInsets(typeMask);
        View spacing = findView(R.id.toolbar_top_spacing);
        spacing.setPadding(spacing.getPaddingLeft(), inset.top, spacing.getPaddingRight(), spacing.getPaddingBottom());
        spacing.setBackgroundColor(ContextCompat.getColor(requireContext(), Colors.toolbarBackground));
        View contentView = findView(R.id.landscape_categories_fragment);
        contentView.setPadding(contentView.getPaddingLeft(), inset.top, contentView.getPaddingRight(), contentView.getPaddingBottom());
        return windowInsets;
    }

    /**
     * Retry callback for pendingActions, used when billing was pending.
     */
    private kotlin.Unit onPhotoPickerRetry() {
        this.viewModel.onPendingRetry();
        return null;
    }

    /**
     * Loading callback for pendingActions; the flag is turned into a LoadingState before the
     * overlay is updated.
     */
    private kotlin.Unit onLoadingFlagChanged(Boolean value) {
        this.updateLoadingOverlay(LoadingState.Companion.fromFlag(value));
        return null;
    }

    /**
     * Unlike launchRequestedIntent, this starts the editor under the request's own code, so
     * onActivityResult can route the result.
     */
    private void launchActivityForResult(SkyEraserLauncher service, PhotoEditorRequest request, TaskEvent event) {
        Intent intent = service.getIntent();
        if (intent == null) {
            return;
        }
        this.startActivityForResult(intent, request.requestCode);
    }

    /**
     * Does nothing on its own; the dialog closes after the button click.
     */
    private static void onOkClick(DialogInterface dialog, int which) {
    }

    private void onProgressCancel() {
        this.viewModel.onProgressCancel();
    }

    /**
     * The settings screen is started for a result so that returning from it produces an
     * onActivityResult with the rationale's request code.
     */
    private void openAppSettings(Integer requestCode, DialogInterface dialog, int which) {
        Intent settingsIntent = SystemHelper.appSettingsIntent(this.requireActivity());
        startActivityForResult(settingsIntent, requestCode.intValue());
    }

    /**
     * idx is the position in the dialog list. It matches surpriseMenuItems because
     * showSurpriseMenu builds the rows in that order.
     */
    private kotlin.Unit onSurpriseMenuItemSelected(List surpriseMenuItems, Integer idx) {
        LandscapeSurpriseMenuItem menuItem = (LandscapeSurpriseMenuItem) surpriseMenuItems.get(idx);
        String id = menuItem.id;
        viewModel.onSurpriseItemSelected(id);
        return null;
    }

    /**
     * Subscribed to the progress dialog's dismiss, so a dismissed dialog is never dismissed again
     * from updateUnlockDialog.
     */
    private void clearLoadingDialog() {
        this.loadingDialog = null;
    }

    /**
     * Notifies through the outer adapter. Category positions and outer positions match because
     * categoryAdapter is the first child of concatAdapter.
     */
    private void notifyItemChangedAt(Integer index) {
        recyclerView.getAdapter().notifyItemChanged(index.intValue());
    }

    /**
     * Dispatches an action request by its request code. Codes 11, 12 and 13 all open the document
     * picker under their own code. Codes not listed do nothing. In every case, including when
     * nothing was launched, the view model is told afterwards that the action was handled.
     */
    private void handleAction(PhotoEditorRequest action) {
        int id = action.requestCode;
        switch (id) {
            case 2:
                this.startCamera(action);
                break;
            case 3:
                this.startPhotoCapture(id);
                break;
            case 4:
                this.startGalleryPicker(action);
                break;
            case 6:
                this.openPhotoEditorApp(action);
                break;
            case 7:
                this.openPhotoEditor(action);
                break;
            case 9:
                this.openPhotoEditorApp2(action);
                break;
            case 10:
                ActivityUtils.openUriExternal(this.requireActivity(), Uri.parse(action.uri));
                break;
            case 11:
            case 12:
            case 13:
                this.startPhotoPicker(id);
                break;
            case 16:
                this.openLandscapeCard(action);
                break;
            default:
                break;
        }
        this.viewModel.onActionHandled(action);
    }

    /**
     * Calls the action once for each "banner" row, passing its index; it does nothing before the
     * categories are loaded.
     */
    private void forEachBannerIndex(Runnable2 action) {
        if (viewModel.getCategories().getValue() == null) return;
        List categories = (List) viewModel.getCategories().getValue();
        for (int i = 0; i < categories.size(); i++) {
            if ("banner".equals(((CategoryViewItem) categories.get(i)).id)) {
                action.run(i);
            }
        }
    }

    /**
     * Takes a fresh copy of the categories before notifying, so the adapter binds against the new
     * list.
     */
    private void refreshCategories() {
        this.categoryAdapter.updateItems();
        this.categoryAdapter.notifyDataSetChanged();
    }

    private void startGalleryPicker(PhotoEditorRequest request) {
        Intent intent = PhotoIntents.pickImage();
        startActivityForResult(intent, request.requestCode);
    }

    /**
     * Handles a category state in one of three branches. An updated category copies the list,
     * rebinds that row and, when an item is selected, scrolls to it. A removed category refreshes
     * all rows and forgets its inner list. Any other state resets the bound inner list to the
     * current category and scrolls to its first selected item.
     */
    private void onCategoryStateChanged(CategoryState state) {
        if (state.updated) {
            Logger.logf("LandscapeOrganizerFragment", "onCategoryStateChanged: updating %s category view", state.categoryId);
            int categoryIndex = this.categoryAdapter.indexOfCategory(state.categoryId);
            // The copy must come before notifyItemChanged, so the rebind reads the updated
            // category.
            this.categoryAdapter.updateItems();
            categoryAdapter.notifyItemChanged(categoryIndex);
            // -1 means no item is selected. The scroll is posted so it runs after the rebind has
            // been laid out.
            if (state.selectedItemIndex != -1) {
                this.recyclerView.post(() -> {
                    this.scrollToCategoryItem(categoryIndex, state);
                });
            }
            return;
        }
        if (state.removed) {
            Logger.logf("LandscapeOrganizerFragment", "onCategoryStateChanged: removing category %s", state.categoryId);
            this.categoryAdapter.updateItems();
            this.categoryAdapter.notifyDataSetChanged();
            // Dropping the entry stops later item or category states for this id from touching a
            // recycled list.
            this.categoryListViews.remove(state.categoryId);
            return;
        }

        RecyclerView categoryView = (RecyclerView) this.categoryListViews.get(state.categoryId);
        // A category that is not bound has no list to update; its row will pick up the state when
        // it is next bound.
        if (categoryView == null) return;
        RecyclerView.Adapter adapter = categoryView.getAdapter();
        Objects.requireNonNull(adapter);
        CategoryItemsAdapter listAdapter = (CategoryItemsAdapter) adapter;
        List categories = (List) viewModel.getCategories().getValue();
        if (categories == null) {
            Logger.logError("LandscapeOrganizerFragment", "onCategoryStateChanged: categories NOT loaded");
            Crashlytics.log("categories NOT loaded");
            return;
        }

        int categoryIndex = ListUtils.indexOf(categories, new ListUtils.Matcher() {
            @Override
            protected boolean matches() {
                return ((CategoryViewItem) item).id.equals(state.categoryId);
            }
        });
        // categoryIndex comes from the view model's list, so it is valid for scrollToItem's own
        // lookup in that list.
        CategoryViewItem category = (CategoryViewItem) categories.get(categoryIndex);
        if (category == null) {
            Logger.logError("LandscapeOrganizerFragment", "onCategoryStateChanged: category NOT found");
            Crashlytics.log("category NOT found");
            return;
        }

        // A full reset of the inner list; updateCategory is the diffing alternative used by
        // bindItem.
        listAdapter.setCategory(category);
        // Finds the first selected item; -1 when none is selected, and then no scroll happens.
        int itemIndex = ListUtils.indexOf(category.items, new ListUtils.Matcher() {
            @Override
            protected boolean matches() {
                return ((LandscapeViewItem) item).isSelected;
            }
        });
        if (itemIndex != -1) {
            this.scrollToItem(categoryIndex, itemIndex);
        }
    }

    /**
     * Opens the mask picker under the given request code.
     */
    private void startPhotoCapture(int i) {
        Intent intent = MaskIntents.createPickIntent();
        startActivityForResult(intent, i);
    }

    /**
     * Only a visible state is supported. The dialog is shown as a child fragment tagged
     * "create_landscape_dialog".
     */
    private void showCreateLandscapeDialogAction(ProgressDialogState state) {
        if (!state.visible) {
            throw new IllegalArgumentException("Not supported");
        }
        CreateLandscapeDialog dialogFragment = new CreateLandscapeDialog();
        dialogFragment.show(this.getChildFragmentManager(), "create_landscape_dialog");
    }

    /**
     * Retry asks for the same permission request again, and Cancel only closes the dialog. The
     * message is translated before it is shown.
     */
    private void showPermissionRetryDialog(PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        String title = Translations.get(Translations.get("Landscapes"));
        builder.setMessage(Translations.get(request.message)).setCancelable(true).setTitle(title)
                .setNegativeButton(Translations.get("Cancel"), (dialog, which) -> onCancelClick(dialog, which))
                .setPositiveButton(Translations.get("Retry"), (dialog, which) -> onRetryClick(request, dialog, which));
        builder.create().show();
    }

    /**
     * Rebuilds the toolbar menu and title each time the landscape state changes. The menu is
     * cleared first, so it stays empty when the title view is missing, nothing is selected, or the
     * header is not visible. Unlike onCreateOptionsMenu, it adds every entry and gives each its
     * own click listener.
     */
    private void handleLandscapeSectionStat(LandscapeState state) {
        Logger.logf("LandscapeOrganizerFragment", "onCurrentLandscapeSectionStatChange: %s", state);
        Menu menu = this.toolbar.getMenu();
        menu.clear();
        AppCompatActivity activity = (AppCompatActivity) this.requireActivity();
        if (actionBarView == null) return;
        TextView titleTextView = actionBarView.findViewById(R.id.text);
        ImageView titleImageView = actionBarView.findViewById(R.id.image);

        // Assumes isLandscapeSelected already holds a value.
        if (!viewModel.isLandscapeSelected.getValue().booleanValue()) {
            titleTextView.setText(Translations.get("Landscapes"));
            ViewUtils.setVisible(titleImageView, false);
        } else if (state == null) {
            titleTextView.setText(Translations.get("Landscapes"));
            ViewUtils.setVisible(titleImageView, false);
        } else {
            ActionModeState headerStates = state.getActionModeState();
            if (!headerStates.isVisible) return;
            FragmentActivity context = this.requireActivity();
            List menuEntries = headerStates.menu.getEntries();
            for (int i = 0; i < menuEntries.size(); i++) {
                MenuEntry menuEntry = (MenuEntry) menuEntries.get(i);
                MenuItem menuItem = null;
                if (menuEntry.hasIcon) {
                    menuItem = OrganizerMenu.instance.addIconItem(context, menu, headerStates, menuEntry.actionId);
                } else {
                    menuItem = OrganizerMenu.instance.addTextItem(context, menu, headerStates, menuEntry.actionId);
                }

                menuItem.setOnMenuItemClickListener((menuItem1) -> {
                    return clearToolbarBackgroundsMenu(menuItem1);
                });
            }

            // Uses the selected item's title when it has one, and otherwise the generic
            // "Landscape".
            LandscapeViewItem selectedItem = state.getSelectedItem();
            if (selectedItem != null && selectedItem.hasTitle) {
                titleTextView.setText(selectedItem.title);
            } else {
                titleTextView.setText(Translations.get("Landscape"));
            }

            // The icon arrives later through iconLoader.onIconReady, which calls
            // updateActionBarIcon.
            if (selectedItem != null) {
                ViewUtils.setShown(titleImageView, true);
                iconLoader.load(selectedItem);
            }

            OrganizerMenu.instance.finish(menu);
            this.clearToolbarBackgrounds();
        }
    }

    /**
     * Creates the shared item listener on first use. Clicks are ignored while the fragment is not
     * visible. Thumbnail requests go to thumbnailLoader, whose onThumbnailReady signal leads back
     * to onThumbnailReady.
     */
    private CategoryViewModel getOrCreateThumbnailListener() {
        if (this.thumbnailListener == null) {
            this.thumbnailListener = new CategoryViewModel() {
                @Override
                public void onItemClick(int position, LandscapeViewItem landscape) {
                    if (!LandscapeOrganizerFragment.this.isVisible()) return;
                    LandscapeOrganizerFragment.this.viewModel.onItemClick(position, landscape);
                }

                @Override
                public boolean onItemLongClick(int position, LandscapeViewItem landscape) {
                    return viewModel.onItemLongClick(position, landscape);
                }

                @Override
                public void onItemActionClick(LandscapeViewItem landscape) {
                    LandscapeOrganizerFragment.this.viewModel.onItemActionClick(landscape);
                }

                @Override
                public void onThumbnailRequested(int position, LandscapeViewItem landscape, ImageView view) {
                    LandscapeOrganizerFragment.this.thumbnailLoader.loadThumbnail(position, landscape, view);
                }
            };
        }
        return this.thumbnailListener;
    }

    /**
     * Nothing is shown for a null or hidden state. Only "Yes" reaches the view model; "No" and
     * cancel just close the dialog.
     */
    private void showConfirmDialog(ProgressDialogState state) {
        if (state != null && state.visible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(state.message);
            builder.setPositiveButton(Translations.get("Yes"), (dialog, which) -> {
                onConfirmClick(dialog, which);
            });
            builder.setNegativeButton(Translations.get("No"), (dialog, which) -> {
                onNegativeClick(dialog, which);
            });
            Dialog dialog = builder.create();
            dialog.setOnCancelListener((d) -> onDialogCancel(d));
            dialog.show();
        }
    }

    /**
     * Removing the cancel subscribers stops a hidden overlay from calling onProgressCancel.
     */
    private void hideLoading() {
        this.progressView.setVisibility(View.GONE);
        this.progressView.onCancel.removeAll();
    }

    /**
     * Stores the request and marks it unhandled before scheduling it. Immediate requests run now.
     * Others are posted, so they run after the outer list's pending layout, when the rows are
     * bound.
     */
    private void onItemScrollStateChanged(ItemScrollState scrollState) {
        Logger.logf("LandscapeOrganizerFragment", "onItemScrollStateChanged: state=%s", scrollState);
        this.lastScrollState = scrollState;
        this.scrollHandled = false;

        Runnable task = () -> {
            this.applyScrollState(scrollState);
        };
        if (scrollState.immediate) {
            task.run();
        } else {
            this.recyclerView.post(task);
        }
    }

    /**
     * Counts how many item slots fit in the screen value ScreenSize.get returns at index 0, using
     * integer division. Example: 1080 with a 16 px margin and 200 px thumbnails gives 1080 / 216 =
     * 5 slots, so positions 0 to 4 count as visible and 5 does not.
     */
    private boolean isItemFullyVisible(int position) {
        return position + 1
                <= ScreenSize.get(requireActivity())[0] / (getResources().getDimensionPixelSize(Dimens.categoryItemMargin) + Math.round(this.thumbnailSize));
    }

    /**
     * Pushes one item's change to the list that shows it. The "random" row uses
     * RandomCategoryViewHolder, which never registers in categoryListViews, so the whole row is
     * rebound instead. Updated wins over removed, and a state that is neither changes nothing.
     */
    private void onItemStateChanged(ItemState state) {
        Logger.logf("LandscapeOrganizerFragment",
                "onItemStateChanged: cat=%s, post=%d, selected=%b, updated=%b, removed=%b", state.getCategoryId(), state.position,
                state.item.isSelected, state.updated, state.removed);
        if (state.getCategoryId().equals("random")) {
            int i = ListUtils.indexOf((List) viewModel.getCategories().getValue(), new ListUtils.Matcher() {
                @Override
                protected boolean matches() {
                    return ((CategoryViewItem) item).id.equals("random");
                }
            });
            categoryAdapter.notifyItemChanged(i);
            return;
        }
        RecyclerView itemList = (RecyclerView) categoryListViews.get(state.getCategoryId());
        String message = String.format("onItemStateChanged: no list for category %s", state.getCategoryId());
        if (itemList == null) {
            Logger.log("LandscapeOrganizerFragment", message);
            return;
        }
        RecyclerView.Adapter adapter = itemList.getAdapter();
        Objects.requireNonNull(adapter);
        if (state.updated) {
            adapter.notifyItemChanged(state.position);
        } else if (state.removed) {
            // RemovedItemHandler is called before the removal is dispatched to the adapter.
            RemovedItemHandler.onRemoved(state.item);
            adapter.notifyItemRemoved(state.position);
        }
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
    }

    /**
     * Handles a toolbar action for the selected landscape. Without a selection it returns false.
     * Action 16 on a local or content-URL landscape launches the editor and returns without
     * telling the view model. Any other landscape goes through pickerController, and then the view
     * model is told as for every other action. Action 2 opens the surprise menu first.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        int actionId = menuItem.getItemId();
        // Assumes landscapeState already holds a value.
        LandscapeViewItem viewItem = viewModel.landscapeState.getValue().getSelectedItem();
        if (viewItem == null) {
            return false;
        }

        if (actionId == 16) {
            if (LandscapeInfo.isLocal(viewItem.landscapeId) || LandscapeInfo.isContentUrl(viewItem.landscapeId)) {
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(viewItem.landscapeId);
                Objects.requireNonNull(landscapeInfo);
                SkyEraserLauncher service = SkyEraserLaunchers.Companion.create(landscapeInfo);
                service.onFinishSignal.subscribe((event) -> {
                    this.launchRequestedIntent(service, (TaskEvent) event);
                });
                service.start();
                return true;
            }
            // The picker's callbacks are reassigned on each use, replacing any set before.
            pickerController.onLoadingChanged = (cached) -> {
                return onPickerLoadingChanged(cached);
            };
            pickerController.onError = (message) -> {
                return showErrorMessageAction(message);
            };
            pickerController.onIntent = (intent) -> {
                return startActivityNowAction(intent);
            };
            pickerController.open(viewItem);
        } else if (actionId == 2) {
            this.showSurpriseMenu();
        }
        viewModel.onMenuAction(actionId);
        return true;
    }

    private void onRetryClick(PermissionRequest request, DialogInterface dialog, int which) {
        this.requestStoragePermission(request);
    }

    /**
     * state.landscapeTypes must be non-null. The index picked in LandscapeTypeDialog goes to
     * selectLandscapeAt.
     */
    private void showPermissionChoices(ProgressDialogState state) {
        LandscapeType[] landscapeTypes = state.landscapeTypes;
        Objects.requireNonNull(landscapeTypes);
        LandscapeTypeDialog.create(this.requireActivity(), landscapeTypes, (idx) -> {
            return selectLandscapeAt(idx);
        }).show();
    }

    private void onCreateLandscapeClick(View v) {
        this.viewModel.onCreateLandscapeButtonClick();
    }

    /**
     * Each flow gets a fresh handler for request code 15 and a fresh controller. onActivityResult
     * checks that handler first, so the flow's own result is consumed there.
     */
    private void startPurchaseFlow(PurchaseRequest request) {
        this.activityResultHandler = new ActivityResultHandler(15);
        this.flowController = new FlowController(this, this.activityResultHandler);
        this.flowController.onResult.subscribe((result) -> {
            this.onDialogResult(result);
        });
        this.flowController.start(request);
    }

    /**
     * Compares bitmaps by identity. When the same bitmap is already shown, nothing is reset or
     * logged.
     */
    private void updateActionBarIcon(Bitmap bitmap) {
        if (actionBarView == null) return;
        ImageView imageView = actionBarView.findViewById(R.id.image);
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            if (((BitmapDrawable) imageView.getDrawable()).getBitmap() == bitmap) {
                return;
            }
        }
        MpLoggerKt.p("LandscapeOrganizerFragment", "updating action bar icon to " + bitmap);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * While billing is still pending, the pending actions are retried. Otherwise the view model
     * receives the purchase outcome.
     */
    private void setScrollHandledOrSubmit(boolean confirmed) {
        if (BillingState.isPending()) {
            this.pendingActions.retry();
        } else {
            this.viewModel.onPurchaseFinished(confirmed);
        }
    }

    private kotlin.Unit showRetryDialogAction(PermissionRequest request) {
        this.requestStoragePermission(request);
        return null;
    }

    private void showToastMessage(ToastMessage message) {
        // isLong picks between the long and short toast duration.
        int duration = ToastDurations.fromLong(message.isLong);
        Toast.makeText(getActivity(), message.text, duration).show();
    }

    private kotlin.Unit onActionRequestAction(PhotoEditorRequest request) {
        this.actionStarted.dispatch(null);
        this.handleAction(request);
        return null;
    }

    /**
     * A null state is ignored. A visible state builds and shows a new dialog. A hidden state
     * dismisses the current dialog, if any, and clears the field.
     */
    private void updateUnlockDialog(ProgressDialogState state) {
        if (state == null) {
            return;
        }
        if (state.visible) {
            this.showProgressDialog(state);
            return;
        }
        Dialog dialog = this.loadingDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.loadingDialog = null;
    }

    private kotlin.Unit showToastAction(ToastMessage message) {
        this.showToastMessage(message);
        return null;
    }

    /**
     * If no photo file URI can be created, an error toast is shown and the camera is not opened.
     * Otherwise the URI is kept for the result, since the camera writes to it instead of returning
     * the image.
     */
    private void startCamera(PhotoEditorRequest request) {
        Uri uri = PhotoFileProvider.createUri(requireContext());
        if (uri == null) {
            Toast.makeText(requireActivity(), Translations.get("Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        this.photoFileUri = uri;
        startActivityForResult(CameraIntents.create(requireContext(), uri), request.requestCode);
    }

    /**
     * The view model's scroll-to-category callback never centers the row.
     */
    private kotlin.Unit scrollToCategoryNoAnim(Integer categoryIndex) {
        this.scrollToCategory(categoryIndex, false);
        return null;
    }

    /**
     * Static so another fragment can open the editor and receive the result itself.
     */
    public static void startEditor(Fragment fragment, Uri imageUri, int requestCode, Bundle bundle) {
        Intent intent = SkyEraserIntents.createOpenIntent(fragment.requireContext(), imageUri, bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    private kotlin.Unit onItemScrollStateAction(ItemScrollState scrollState) {
        this.onItemScrollStateChanged(scrollState);
        return null;
    }

    /**
     * args must be non-null; they are passed to the editor as intent extras.
     */
    private void openPhotoEditor(PhotoEditorRequest request) {
        ParcelableMap args = request.args;
        Objects.requireNonNull(args);
        Bundle extras = MapToBundle.toBundle(args.toMap());
        LandscapeOrganizerFragment.startEditor(this, Uri.parse(request.uri), request.requestCode, extras);
    }

    private kotlin.Unit onUnlockStateAction(UnlockState state) {
        this.updateUnlockDialog(state);
        return null;
    }

    /**
     * cardOpened is set before the launch, so the onStop that follows keeps ads running. Large
     * screens get the dialog-style card activity.
     */
    private void openLandscapeCard(PhotoEditorRequest request) {
        cardOpened = true;
        Intent intent;
        if (AppFlags.instance.isLargeScreen()) {
            intent = new Intent(this.getActivity(), LandscapeCardDialogActivity.class);
        } else {
            intent = new Intent(this.getActivity(), LandscapeCardActivity.class);
        }
        intent.putExtras(MapToBundle.toBundle(request.args.toMap()));
        startActivityForResult(intent, request.requestCode);
    }

    private kotlin.Unit onConfirmDialogAction(ProgressDialogState state) {
        this.showConfirmDialog(state);
        return null;
    }

    /**
     * The landscape id is read from args. Both args and the landscape must exist, or a
     * NullPointerException is thrown. The editor intent is launched only after the launcher task
     * finishes.
     */
    private void openPhotoEditorApp(PhotoEditorRequest request) {
        ParcelableMap args = request.args;
        Objects.requireNonNull(args);
        LandscapeInfo info = LandscapeInfoCollection.getOrNull(args.getString("landscapeId"));
        Objects.requireNonNull(info);
        SkyEraserLauncher service = SkyEraserLaunchers.Companion.create(info);
        service.onFinishSignal.subscribe((event) -> {
            this.launchActivityForResult(service, request, (TaskEvent) event);
        });
        service.start();
    }

    private kotlin.Unit onPurchaseRequestAction(PurchaseRequest request) {
        this.startPurchaseFlow(request);
        return null;
    }

    /**
     * The intent is limited to this app's own package. If it cannot be started, the exception is
     * recorded and an error dialog is shown instead of crashing.
     */
    private void openPhotoEditorApp2(PhotoEditorRequest request) {
        Intent intent = new Intent("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setPackage(this.requireContext().getPackageName());
        intent.setData(Uri.parse(request.uri));
        ParcelableMap args = request.args;
        Objects.requireNonNull(args);
        Bundle extras = MapToBundle.toBundle(args.toMap());
        intent.putExtras(extras);
        try {
            startActivityForResult(intent, request.requestCode);
        }
        catch (Exception e) {
            Crashlytics.recordException(e);
            this.showFeatureMissingError();
        }
    }

    /**
     * In-progress takes priority over error. Example: an item that is both in progress and failed
     * shows PROGRESS.
     */
    private static kotlin.Unit updateFooterState(FooterAdapter footer, LoadingStateItem a) {
        CommentsStatus state;
        if (a.isInProgress()) {
            state = CommentsStatus.PROGRESS;
        } else if (a.isError()) {
            state = CommentsStatus.ERROR;
        } else {
            state = CommentsStatus.DEFAULT;
        }

        footer.setState(state);
        return null;
    }

    /**
     * Moves a category row vertically. An index of 0 or below scrolls to the top. Otherwise the
     * offset is the content height minus the row's height and its margin, placing the row near the
     * bottom. With center set, the offset is half the content height. Example: content 1600, row
     * 400, margin 16 gives offset 1184, or 800 when centered.
     */
    private void scrollToCategory(int categoryIndex, boolean center) {
        Logger.logf("LandscapeOrganizerFragment", "scrollToCategory: %d", categoryIndex);
        FragmentActivity activity = this.getActivity();
        SystemHelper.assertNotNull(activity, "Activity is null");
        if (activity == null) {
            Crashlytics.instance.reportError(new IllegalStateException("Activity is null"));
            return;
        }
        if (categoryIndex <= 0) {
            this.recyclerView.scrollToPosition(0);
            return;
        }
        // Used as an estimate when the row is not laid out yet; a measured row height replaces it.
        int topButtonsHeight = this.thumbnailSize + DimensionUtils.dpToPx(activity, 50);
        View categoryView = this.recyclerView.getLayoutManager().findViewByPosition(categoryIndex);
        if (categoryView != null && categoryView.getHeight() > 0) {
            int itemTitleHeight = categoryView.getHeight();
            int itemListVerticalMargin = this.getResources().getDimensionPixelSize(Dimens.categoryItemMargin);
            topButtonsHeight = itemListVerticalMargin + itemTitleHeight;
        }

        int height = this.contentView.getHeight() - topButtonsHeight;
        int offset = center ? this.contentView.getHeight() / 2 : height;
        this.layoutManager.scrollToPositionWithOffset(categoryIndex, offset);
    }

    /**
     * Tears down what outlives the view. Disposing the view model and setting it to null makes
     * onHiddenChanged, updateItems and the showcase close handler skip their work afterwards.
     */
    @Override
    public void doDestroy() {
        this.headerController.clearCallback();
        PermissionHelper helper = this.permissionHelper;
        if (helper != null) {
            helper.dispose();
            this.permissionHelper = null;
        }
        if (this.viewModel != null) {
            this.viewModel.getCreateLandscapeEvent().remove(this.createLandscapeListener);
            this.viewModel.dispose();
            this.viewModel = null;
        }
        iconLoader.onIconReady.removeAll();
    }

    /**
     * Routes each activity result. A purchase-flow handler that accepts the result ends
     * processing. Otherwise the view model sees every result, including canceled ones, and only
     * non-canceled results reach the code-specific handling below.
     */
    @Override
    public void onActivityResult(int rc, int resultCode, Intent data) {
        this.activityResultEvent.dispatch(null);

        ActivityResultHandler handler = this.activityResultHandler;
        if (handler != null && handler.handle(rc, resultCode, data, null)) {
            return;
        }

        ActivityResultData resultData = new ActivityResultData(rc, ResultCodes.fromAndroid(resultCode));
        ActivityResults.attachIntent(resultData, data);
        viewModel.onActivityResult(resultData);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (rc) {
            case 2:
                // Code 2 is the camera launched by startCamera. The URI is cleared after use, so a
                // repeated result is ignored.
                Uri uri = this.photoFileUri;
                if (uri == null) {
                    return;
                }
                viewModel.onPhotoTaken(uri.toString());
                this.photoFileUri = null;
                break;
            case 7:
            case 9:
                // Codes 7 and 9 are both editor launches; the parsed editor result is tagged with
                // its code.
                SkyEraserResult photoEditorResult = SkyEraserIntents.parseResult(data);
                viewModel.onEditorResult(rc, photoEditorResult);
                break;
            case 16:
                // Builds a separate result for the landscape card that carries the returned URI
                // and extras. data is assumed non-null for this code.
                ActivityResultData landscapeCardResult = new ActivityResultData(rc, ResultCodes.fromAndroid(resultCode));
                if (data.getData() != null) {
                    landscapeCardResult.setUri(data.getData().toString());
                }
                landscapeCardResult.setData(new ParcelableMap(BundleToMap.toMap(data.getExtras())));
                viewModel.onLandscapeCardResult(landscapeCardResult);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.viewModel.onConfigurationChanged();
    }

    /**
     * Creates the controllers that doCreateView and the view holders use: the header controller,
     * the ad controller and the picker controller. Personalized ads default to on when the
     * argument is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.headerController = new ActionModeController((AppCompatActivity) this.requireActivity());

        // getArguments is assumed non-null here; onViewCreated requires arguments as well.
        this.adController = new AdController(this.getArguments().getBoolean("enable_personalized_ads", true));
        this.adController.setPlacement("landscapes");
        this.adController.setTestMode(DebugFlags.isDevMode);

        this.pickerController = new PickerController(this.requireActivity());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // fragment close transition
        if (transit == 8194) {
            anim = AnimationUtils.loadAnimation(this.getActivity(), Anims.hold);
            // A 10 ms hold animation on close; ads stop when it ends instead of at once.
            anim.setDuration(10L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    LandscapeOrganizerFragment.this.stopAds();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
        return anim;
    }

    /**
     * Builds the options menu from the current landscape state, like handleLandscapeSectionStat.
     * The differences: it stops at three items, sets no per-item click listener, and leaves the
     * title image alone when nothing is selected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        ActionBar actionBar = ((AppCompatActivity) this.requireActivity()).getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayShowTitleEnabled(false);

        if (actionBarView == null) return;
        TextView titleTextView = actionBarView.findViewById(R.id.text);
        ImageView titleImageView = actionBarView.findViewById(R.id.image);
        if (!viewModel.isLandscapeSelected.getValue().booleanValue()) {
            titleTextView.setText(Translations.get("Landscapes"));
            return;
        }

        LandscapeState state = viewModel.landscapeState.getValue();
        if (state == null) {
            titleTextView.setText(Translations.get("Landscapes"));
            ViewUtils.setVisible(titleImageView, false);
        } else {
            ActionModeState headerStates = state.getActionModeState();
            if (!headerStates.isVisible) return;
            FragmentActivity context = this.requireActivity();
            List menuEntries = headerStates.menu.getEntries();
            // Stops adding once the menu holds three items. Example: with five entries, only the
            // first three that fit are added.
            for (int i = 0; i < menuEntries.size() && menu.size() < 3; i++) {
                MenuEntry menuEntry = (MenuEntry) menuEntries.get(i);
                if (menuEntry.hasIcon) {
                    OrganizerMenu.instance.addIconItem(context, menu, headerStates, menuEntry.actionId);
                } else {
                    OrganizerMenu.instance.addTextItem(context, menu, headerStates, menuEntry.actionId);
                }
            }

            LandscapeViewItem selectedItem = state.getSelectedItem();
            if (selectedItem != null && selectedItem.hasTitle) {
                titleTextView.setText(selectedItem.title);
            } else {
                titleTextView.setText(Translations.get("Landscape"));
            }
            if (selectedItem != null) {
                ViewUtils.setShown(titleImageView, true);
                iconLoader.load(selectedItem);
            }

            OrganizerMenu.instance.finish(menu);
            this.clearToolbarBackgrounds();
        }
    }

    /**
     * Releases the view-bound parts: the view model hears first, the toolbar is detached as action
     * bar, the thumbnail loader is stopped and disposed, and listeners are removed from several
     * view model signals. The controllers and pending actions are disposed last.
     */
    @Override
    public void onDestroyView() {
        viewModel.onViewDestroyed();
        ((AppCompatActivity) this.requireActivity()).setSupportActionBar(null);
        ImageLoader loader = this.thumbnailLoader;
        if (loader != null) {
            loader.setActive(false);
            this.thumbnailLoader.dispose();
            this.thumbnailLoader = null;
        }
        disabledViews.clear();
        viewModel.itemStateChanged.removeAll();
        viewModel.getActionModeState().removeAll();
        viewModel.landscapeState.removeAll();
        viewModel.createLandscapeRequested.removeAll();
        viewModel.landscapeTypesRequested.removeAll();
        viewModel.titleChanged.removeAll();
        pickerController.dispose();
        adController.dispose();
        pendingActions.dispose();
        super.onDestroyView();
    }

    /**
     * Hiding resets cardOpened and tells the view model. Showing rebuilds the menu and rebinds
     * banners before telling it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.logf("LandscapeOrganizerFragment", "onHiddenChanged: %s", hidden);
        if (viewModel == null) return;
        if (hidden) {
            cardOpened = false;
            viewModel.onHidden();
        } else {
            toolbar.invalidateMenu();
            refreshBanner();
            viewModel.onShown();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes that are neither in flight nor registered are reported and dropped. Otherwise
     * the helper dispatches to the callbacks registered in doCreateView.
     */
    @Override
    public void onRequestPermissionsResult(int rc, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(rc, permissions, grantResults);
        PermissionHelper helper = this.permissionHelper;
        if (helper != null) {
            if (!helper.isRequesting(rc) && !this.permissionHelper.isRegistered(rc)) {
                String message = "Unexpetcted permission result for RC=" + rc;
                SystemHelper.assertTrue(this.permissionHelper.isRequesting(rc), message);
                Crashlytics.instance.reportError(new Exception(message));
                return;
            }
            this.permissionHelper.onResult(rc, permissions, grantResults);
        }
    }

    /**
     * Re-enables each edit button that addEditAction disabled during a category edit, then forgets
     * them.
     */
    @Override
    public void onResume() {
        super.onResume();
        cardOpened = false;
        viewModel.onResume();
        for (int i = 0; i < disabledViews.size(); i++) {
            ((View) disabledViews.get(i)).setEnabled(true);
        }
        disabledViews.clear();
    }

    /**
     * The view model writes its state into a ParcelableMap, which is flattened into the bundle.
     * The camera URI goes under the key that onViewCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        ParcelableMap state = new ParcelableMap();
        this.viewModel.saveInstanceState(state);
        outState.putAll(MapToBundle.toBundle(state.toMap()));
        Uri uri = this.photoFileUri;
        if (uri != null) {
            outState.putParcelable("extra_photo_file_uri", uri);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Banner rows are left alone when coming back from the landscape card.
        if (!cardOpened) {
            refreshBanner();
        }
    }

    @Override
    public void onStop() {
        // While the landscape card is open, ads keep running.
        if (!this.cardOpened) {
            this.stopAds();
        }
        super.onStop();
    }

    /**
     * Starts the screen once the view exists. The insets listener is installed only in
     * edge-to-edge mode. The pending-action callbacks are wired, and the arguments and any saved
     * state are parsed and given to the view model. The camera URI is restored, and the menu is
     * rebuilt against the started state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (BoolUtils.isEdgeToEdgeEnabled(this.requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view, this::applyWindowInsets);
        }

        pendingActions.onRetry = (() -> onPhotoPickerRetry());
        pendingActions.onLoadingChanged = ((isLoading) -> onLoadingFlagChanged(isLoading));

        ParcelableMap args = new ParcelableMap(BundleToMap.toMap(this.requireArguments()));
        OrganizerParams params = LandscapeCategoriesViewModel.parseInitInfo(args);
        ParcelableMap savedState = savedInstanceState == null ? null : new ParcelableMap(BundleToMap.toMap(savedInstanceState));
        // viewModel was created in doCreateView, which runs before this method.
        this.viewModel.start(params, savedState);
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_photo_file_uri")) {
            this.photoFileUri = (Uri) savedInstanceState.getParcelable("extra_photo_file_uri");
        }

        this.toolbar.invalidateMenu();
    }

    @Override
    public boolean doBackPressed() {
        Logger.log("LandscapeOrganizerFragment", "doBackPressed");
        return this.viewModel.onBackPressed();
    }

    /**
     * Builds the view and wires everything in one order: the toolbar as action bar with its title
     * view, the create button, permission callbacks, loaders, the outer list, the view model with
     * its adapters and subscriptions, the header callback, tinted drawables and ad preloading.
     * thumbnailSize is computed before the loaders and adapters that read it.
     */
    @Override
    public View doCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        this.toolbar = rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationOnClickListener(new ActivityBackClickListener(activity));
        this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_v);

        actionBarView = getLayoutInflater().inflate(R.layout.landscape_organizer_actionbar, container, false);
        TextView titleTextView = actionBarView.findViewById(R.id.text);
        titleTextView.setText(Translations.get("Landscapes"));
        ImageView titleImageView = actionBarView.findViewById(R.id.image);
        ViewUtils.setShown(titleImageView, false);
        toolbar.addView(actionBarView);
        Button createLandscapeButton = rootView.findViewById(Ids.createLandscapeButton);
        createLandscapeButton.setOnClickListener((view) -> {
            onCreateLandscapeClick(view);
        });

        permissionHelper = new PermissionHelper(this);
        // Storage request 123 looks only at the first result. Granted (0, PERMISSION_GRANTED) goes
        // to the request's callback. A denial with a rationale shows the rationale under request
        // code 18, and any other denial shows the retry dialog. An empty result is ignored.
        permissionHelper.register(123, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) return;
                PermissionRequest request = viewModel.getStoragePermissionRequest();
                if (grantResults[0] == 0) {
                    request.callback.onResult(grantResults);
                    return;
                }

                if (SystemHelper.shouldShowRationale(requireActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    showStorageRationale(18);
                    return;
                }
                showPermissionRetryDialog(request);
            }
        });
        // Restore request 124 follows the same path as 123, but a denial always shows the retry
        // dialog.
        permissionHelper.register(124, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) return;
                PermissionRequest request = viewModel.getRestorePermissionRequest();
                if (grantResults[0] == 0) {
                    request.callback.onResult(grantResults);
                    return;
                }

                showPermissionRetryDialog(request);
            }
        });

        contentView = rootView.findViewById(R.id.content_section);
        progressView = rootView.findViewById(R.id.progress_view);
        this.thumbnailSize = ThumbnailSizes.instance.compute(this.requireActivity());

        iconLoader = new IconLoader(this.requireContext());
        iconLoader.setRound(true);
        iconLoader.setTransform(new IconTransform());
        iconLoader.setSize(new Size(this.thumbnailSize, this.thumbnailSize));
        // The loaded bitmap becomes the toolbar title icon.
        iconLoader.onIconReady.add((result) -> {
            updateActionBarIcon(result);
        });

        thumbnailLoader = new ThumbnailLoader(requireActivity());
        thumbnailLoader.setSize(new Size(this.thumbnailSize, this.thumbnailSize));
        // Tells the view model once the thumbnail loader has gone idle.
        thumbnailLoader.onIdle.subscribe((e) -> {
            onThumbnailsLoaded();
        });
        // Each finished thumbnail rebinds just its own item.
        thumbnailLoader.onThumbnailReady.add((result) -> {
            onThumbnailReady(result);
        });

        recyclerView = rootView.findViewById(Ids.categoryList);
        // Without an item animator, notifyItemChanged on a category row redraws it without change
        // animations.
        recyclerView.setItemAnimator(null);
        // The outer adapter includes the footer, so this 92 dp bottom gap goes below the footer
        // row.
        int paddingHeight = DimensionUtils.dpToPx(requireActivity(), 92);
        // extra space below the last category
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = paddingHeight;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        layoutManager = new LinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                // A touch-down during a fling stops the fling. Returning false still lets the
                // touch reach the rows.
                if (event.getAction() == MotionEvent.ACTION_DOWN && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    Logger.logVerbose("LandscapeOrganizerFragment", "stopScroll");
                    recyclerView.stopScroll();
                }
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // The last state seen, so that repeated reports of the same state are ignored.
            private int lastState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (this.lastState == newState) return;
                // State 1 is SCROLL_STATE_DRAGGING, so only a user drag on the outer list notifies
                // the view model.
                if (newState == 1) {
                    viewModel.onCategoriesScrollStarted();
                }
                this.lastState = newState;
            }
        });

        // Scoped to this fragment through the shared factory instance.
        viewModel = new ViewModelProvider(this, ViewModelFactory.InstanceProvider.getInstance()).get(LandscapeCategoriesViewModel.class);
        // Isolated stable ids and view types stop the category and footer adapters' ids and
        // numeric view types from colliding.
        ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                .setIsolateViewTypes(true)
                .build();
        concatAdapter = new ConcatAdapter(config);
        recyclerView.setAdapter(concatAdapter);
        // Starts empty; updateItems fills it when the view model reports categories.
        categoryAdapter = new CategoryAdapter(Collections.emptyList());
        categoryAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(categoryAdapter);
        FooterAdapter footerAdapter = new FooterAdapter();
        footerAdapter.setRetryListener(() -> {
            onFooterClick();
        });
        footerAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(footerAdapter);

        viewModel.getCreateLandscapeEvent().add(createLandscapeListener);
        viewModel.setOnLoadingStateChange((loadingState) -> {
            return onLoadingStateChanged(loadingState);
        });
        viewModel.onCategoriesChanged = () -> {
            return refreshAdapterAction();
        };
        viewModel.titleChanged.add((text) -> {
            setTitleText(this, text);
        });
        viewModel.getActionModeState().add((state) -> {
            applyHeaderState(state);
        });
        viewModel.itemStateChanged.add((item) -> {
            onItemStateChanged(item);
        });
        viewModel.onCategoryStateChanged = (state) -> {
            return handleCategoryStateAction(state);
        };
        viewModel.onPermissionRequest = (request) -> {
            return showRetryDialogAction(request);
        };
        viewModel.onActionRequest = (request) -> {
            return onActionRequestAction(request);
        };
        viewModel.setOnToast((toastMessage) -> {
            return showToastAction(toastMessage);
        });
        viewModel.setOnScrollToCategory((index) -> {
            return scrollToCategoryNoAnim(index);
        });
        viewModel.setOnItemScrollState((scrollState) -> {
            return onItemScrollStateAction(scrollState);
        });
        viewModel.setOnUnlockState((state) -> {
            return onUnlockStateAction((UnlockState) state);
        });
        viewModel.setOnConfirmDialog((state) -> {
            return onConfirmDialogAction(state);
        });
        viewModel.onPurchaseRequest = (request) -> {
            return onPurchaseRequestAction((PurchaseRequest) request);
        };
        viewModel.landscapeState.add((state) -> {
            handleLandscapeSectionStat(state);
        });
        viewModel.storageRationaleRequested.add((requestCode) -> {
            showStorageRationale(requestCode);
        });
        viewModel.landscapeTypesRequested.add((state) -> {
            showPermissionChoices(state);
        });
        viewModel.shareRequested.add((intent) -> {
            startActivity(Intent.createChooser(intent, null));
        });
        viewModel.setOnFooterState((state) -> {
            return updateFooterState(footerAdapter, state);
        });
        viewModel.createLandscapeRequested.add((data) -> {
            onCreateLandscapeRequested(data);
        });

        headerController.setCallback(new ActionModeCallback() {
            @Override
            public void onFinished() {
                viewModel.onActionModeClose();
            }

            @Override
            public void onItemClicked(int actionId) {
                viewModel.onActionModeItemClick(actionId);
            }
        });

        itemBackground = DrawableUtils.tint(this.getActivity(), Drawables.itemBackground, -1040187393);
        arrowForwardDrawable = DrawableUtils.tintWithColorRes(activity, R.drawable.ic_baseline_arrow_forward_24_v, Colors.arrowTint);

        // Preloads rewarded ads only for free licenses with rewarded ads enabled.
        if (YoModel.INSTANCE.getLicenseManager().isFree() && LiveButtonController.isRewardedEnabled()) {
            RewardedVideoWithFallbackViewModel.Companion.requestAdOwnersToLoad();
        }
        return rootView;
    }

    /**
     * Holds its own copy of the view model's categories, refreshed only by updateItems. On recycle
     * it saves each inner list's layout state, keyed by category id, and restores it on bind, so
     * horizontal positions survive scrolling.
     */
    private class CategoryAdapter extends RecyclerView.Adapter {

        private View footerView;
        private final Map savedLayoutStates = new HashMap();
        private List categories;

        public CategoryAdapter(List categories) {
            this.categories = categories;
        }

        /**
         * Returns -1 when no category has the id.
         */
        public int indexOfCategory(String id) {
            return ListUtils.indexOf(this.categories, new ListUtils.Matcher() {
                @Override
                protected boolean matches() {
                    return ((CategoryViewItem) item).id.equals(id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.categories.size();
        }

        /**
         * Stable ids are required because setHasStableIds(true) is set on this adapter.
         */
        @Override
        public long getItemId(int position) {
            CategoryViewItem item = (CategoryViewItem) this.categories.get(position);
            return item.getStableId();
        }

        /**
         * Checks in order: a loading item is type 4 whatever its id; then the special ids current,
         * create_landscape, random and banner; then layoutType 0 gives the grid type 2, and
         * anything else 1.
         */
        @Override
        public int getItemViewType(int position) {
            CategoryViewItem item = (CategoryViewItem) this.categories.get(position);
            if (item.isLoading) {
                return 4;
            }

            if (item.id.equals("current")) {
                return 8;
            }

            if (item.id.equals("create_landscape")) return 7;
            if (item.id.equals("random")) {
                return 5;
            }

            if (item.id.equals("banner")) {
                return 6;
            }

            if (item.layoutType == 0) {
                return 2;
            }
            return 1;
        }

        /**
         * Banner holders are recorded by position. Holders reporting view type 0 are skipped. The
         * create-landscape holder binds without an item. A category holder first gets its saved
         * inner layout state restored, then the item is bound.
         */
        public void bindHolder(ItemViewHolder holder, int position) {
            if (holder instanceof BannerViewHolder) {
                holdersByPosition.put(position, (BannerViewHolder) holder);
            }
            if (holder.getViewType() == 0) {
                return;
            }
            if (holder instanceof CreateLandscapeViewHolder) {
                ((CreateLandscapeViewHolder) holder).bind();
                return;
            }
            if (holder instanceof CategoryViewHolderImpl) {
                CategoryViewHolderImpl categoryViewHolder = (CategoryViewHolderImpl) holder;
                String categoryViewId = ((CategoryViewItem) this.categories.get(position)).id;
                if (this.savedLayoutStates.containsKey(categoryViewId)) {
                    RecyclerView.LayoutManager layoutManager = categoryViewHolder.itemList.getLayoutManager();
                    Objects.requireNonNull(layoutManager);
                    layoutManager.onRestoreInstanceState((Parcelable) this.savedLayoutStates.get(categoryViewId));
                }
            }

            if (holder instanceof BindableItemViewHolder) {
                ((BindableItemViewHolder) holder).bindItem(position, (CategoryViewItem) this.categories.get(position));
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Type 4 is the loading placeholder, sized to the thumbnail.
            if (viewType == 4) {
                View view = inflater.inflate(Layouts.loadingCategoryItem, parent, false);
                return new LoadingPlaceholderViewHolder(view, LandscapeOrganizerFragment.this.thumbnailSize);
            }

            if (viewType == 7) {
                // Inflated once; the same view is passed to every type-7 holder this adapter
                // creates.
                if (this.footerView == null) {
                    this.footerView = inflater.inflate(Layouts.createLandscapeItem, parent, false);
                }

                CreateLandscapeViewHolder holder = new CreateLandscapeViewHolder(this.footerView, createLandscapeActionsListener);
                holder.setActivity(new WeakReference(LandscapeOrganizerFragment.this.getActivity()));
                return holder;
            }

            if (viewType == 5) {
                View view = inflater.inflate(Layouts.randomCategoryItem, parent, false);
                return new RandomCategoryViewHolder(view, randomLandscapeListener);
            }

            if (viewType == 6) {
                View view = inflater.inflate(R.layout.banner_category_view_item, parent, false);
                return new BannerViewHolder(view, LandscapeOrganizerFragment.this.adController);
            }

            // Types 1, 2, 8 and any other type fall through to CategoryViewHolderImpl, which picks
            // grid or linear by its view type.
            View view = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
            return new CategoryViewHolderImpl(view, viewType);
        }

        /**
         * Saves the inner list's layout state under the category id in its tag before the holder
         * is reused.
         */
        public void recycleHolder(ItemViewHolder holder) {
            if (holder instanceof BannerViewHolder) {
                ((BannerViewHolder) holder).recycle();
            } else if (holder instanceof CategoryViewHolderImpl) {
                CategoryViewHolderImpl categoryHolder = (CategoryViewHolderImpl) holder;
                RecyclerView.LayoutManager layoutManager = categoryHolder.itemList.getLayoutManager();
                Objects.requireNonNull(layoutManager);
                Parcelable layoutState = layoutManager.onSaveInstanceState();
                this.savedLayoutStates.put((String) categoryHolder.getCategoryTag(), layoutState);
            }
            super.onViewRecycled(holder);
        }

        /**
         * If the view model is gone, the old list is kept and the problem is recorded. Otherwise a
         * copy is taken, so later changes to the view model's list need another call to show up.
         */
        public void updateItems() {
            if (viewModel == null) {
                Crashlytics.recordException(new IllegalStateException("View model destroyed already"));
                return;
            }

            List newItems = (List) viewModel.getCategories().getValue();
            List updatedItems = new ArrayList(newItems.size());
            updatedItems.addAll(newItems);
            Logger.logf("LandscapeOrganizer::CategoryAdapter", "updateItems: categories before %d, after %d", this.categories.size(), newItems.size());
            this.categories = updatedItems;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleHolder((ItemViewHolder) holder);
        }
    }

    private interface Runnable2 {
        void run(Object index);
    }

    /**
     * Items of one category in its horizontal list. Type 1 is wide and type 0 is normal.
     */
    private class CategoryItemsAdapter extends RecyclerView.Adapter {

        private final int normalViewType;
        private final int wideViewType;
        private CategoryViewItem category;

        public CategoryItemsAdapter(CategoryViewItem category) {
            normalViewType = 0;
            wideViewType = 1;
            this.category = category;
        }

        /**
         * Binds the item at position from the category set last through the constructor,
         * setCategory or updateCategory.
         */
        public void bindItem(CategoryItemViewHolder itemViewHolder, int position) {
            CategoryViewItem category = this.category;
            itemViewHolder.bindCategoryItem(position, category, category.items.get(position));
        }

        @Override
        public int getItemCount() {
            return this.category.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            LandscapeViewItem landscape = this.category.items.get(position);
            if (landscape.isWide) {
                return 1;
            }

            return 0;
        }

        /**
         * Wide items get a view built in code. Normal items are inflated with a square thumbnail
         * and a width of thumbnailSize, and on TV they can take focus in touch mode.
         */
        @Override
        public CategoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View itemView = LoadingPlaceholderViewHolder.PlaceholderFactory.createWideItemView(thumbnailSize, parent);
                return new WideLandscapeViewHolder(itemView, getOrCreateThumbnailListener());
            }
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(Layouts.landscapeItem, parent, false);
            ViewGroup.LayoutParams imageViewLayoutParams = itemView.findViewById(Ids.thumbnail).getLayoutParams();
            imageViewLayoutParams.width = Math.round(thumbnailSize);
            imageViewLayoutParams.height = Math.round(thumbnailSize);
            itemView.getLayoutParams().width = Math.round(thumbnailSize);
            if (Platform.isTv) {
                itemView.setFocusableInTouchMode(true);
            }

            LandscapeItemViewHolder landscapeItemViewHolder = new LandscapeItemViewHolder(itemView, getOrCreateThumbnailListener());
            landscapeItemViewHolder.setItemBackground(itemBackground);
            return landscapeItemViewHolder;
        }

        /**
         * Replaces the whole list; used when a holder switches categories or a category state
         * resets it.
         */
        public void setCategory(CategoryViewItem category) {
            this.category = category;
            notifyDataSetChanged();
        }

        /**
         * The diff is computed between the old and new category before the field is replaced, and
         * only the changed positions are notified.
         */
        public void updateCategory(CategoryViewItem category) {
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new CategoryDiffCallback(this.category, category));
            this.category = category;
            diff.dispatchUpdatesTo(this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CategoryItemViewHolder) holder, position);
        }
    }

    /**
     * Grid used for two-row horizontal categories; it turns off predictive item animations.
     */
    public static class YoGridLayoutManager extends GridLayoutManager {

        public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public YoGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * A category row: header with title, more arrow, new badge, edit actions and link, plus a
     * horizontal item list. Its list tag holds the id of the category it currently shows.
     */
    private class CategoryViewHolderImpl extends BindableItemViewHolder {

        private int orientation;
        private final TextView linkView;
        private final ImageView moreButton;
        private final ImageView newBadge;
        private final int viewType;
        private final View headerSection;
        private final TextView titleView;
        private final CategoryActionsView actionsView;
        private final RecyclerView itemList;

        public CategoryViewHolderImpl(View view, int viewType) {
            super(view);

            // Recorded so bindItem can notice a rotation and reset the actions layout.
            orientation = view.getContext().getResources().getConfiguration().orientation;

            linkView = view.findViewById(R.id.link);
            moreButton = view.findViewById(R.id.more);
            moreButton.setImageDrawable(arrowForwardDrawable);
            newBadge = view.findViewById(R.id.iv_new);

            this.viewType = viewType;

            headerSection = view.findViewById(R.id.header_section);
            titleView = view.findViewById(R.id.title);

            actionsView = view.findViewById(R.id.actions_container);

            itemList = view.findViewById(R.id.list);
            // View type 2 gets a two-row horizontal grid. Others get a horizontal linear list:
            // focus stays put at either end, and up or down falls back to normal focus search so
            // focus can leave the list.
            RecyclerView.LayoutManager layoutManager = viewType == 2 ? new YoGridLayoutManager(view.getContext(), 2, RecyclerView.HORIZONTAL, false) : new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false) {
                @Override
                public View onInterceptFocusSearch(View focused, int direction) {
                    int position = this.getPosition(focused);
                    if (position == this.getItemCount() - 1 && direction == View.FOCUS_RIGHT) {
                        return focused;
                    }
                    if (position == 0 && direction == View.FOCUS_LEFT) {
                        return focused;
                    }
                    if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
                        return null;
                    }

                    return super.onInterceptFocusSearch(focused, direction);
                }
            };

            this.itemList.setLayoutManager(layoutManager);
            this.itemList.setRecycledViewPool(sharedViewPool);
            this.itemList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int lastState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // keep the vertical list still while a category is scrolled horizontally
                    if (!LandscapeOrganizerFragment.this.recyclerView.isComputingLayout()) {
                        // Freezes the outer list while any category is scrolling, unless the outer
                        // list is in the middle of computing a layout.
                        LandscapeOrganizerFragment.this.recyclerView.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                    }
                    if (this.lastState == newState) return;
                    // State 1 is SCROLL_STATE_DRAGGING, so only a user drag inside a category
                    // notifies the view model.
                    if (newState == 1) {
                        viewModel.onItemsScrollStarted();
                    }
                    this.lastState = newState;
                }
            });
        }

        private void onItemClick(CategoryViewItem category, View view) {
            viewModel.onCategoryHeaderClick(category);
        }

        /**
         * Disables nothing itself; it records the edit button so onResume can re-enable it.
         */
        private kotlin.Unit addEditAction() {
            LandscapeOrganizerFragment.this.disabledViews.add(this.actionsView.getEdit());
            return null;
        }

        private void onLinkClicked(View view) {
            viewModel.onCreateLinkClick();
        }

        @Override
        public int getViewType() {
            return viewType;
        }

        /**
         * Rebinds the header and the inner list for a category, then applies any pending scroll
         * meant for it.
         */
        @Override
        public void bindItem(int position, CategoryViewItem category) {
            int newOrientation = requireContext().getResources().getConfiguration().orientation;

            // Only editable categories reset their actions layout and store the new orientation.
            if (orientation != newOrientation && category.isEditable) {
                actionsView.resetLayout();
                orientation = newOrientation;
            }

            // In debug builds, the "author" title gets a suffix naming the disk repository type,
            // added before translation.
            String debugSuffix = DebugFlags.isDebugBuild && category.id.equals("author")
                    ? YoModel.INSTANCE.getLandscapeManager().getDiskRepo() instanceof LandscapeSafRepository ? " (SAF)"
                    : " (FILES)" : "";
            titleView.setText(Translations.get(category.name + debugSuffix));

            // The more arrow and header click appear only when the category has more, the device
            // is not a TV, and selection mode is off.
            boolean isMoreIconVisible = category.hasMore && !Platform.isTv && !viewModel.getOrganizerState().isSelectionMode;
            ViewUtils.setVisible(moreButton, isMoreIconVisible);
            if (isMoreIconVisible) {
                headerSection.setOnClickListener((view) -> onItemClick(category, view));
            } else {
                headerSection.setOnClickListener(null);
            }

            newBadge.setVisibility(category.isNew ? View.VISIBLE : View.GONE);

            // Visibility is read before it changes, so an actions view that was showing is hidden
            // through hide().
            boolean actionsVisible = ViewUtils.isVisible(actionsView);
            ViewUtils.setVisible(actionsView, category.isEditable);

            if (category.isEditable) {
                actionsView.bind(position, category, categoryActionsListener);
                actionsView.onEditStart = () -> addEditAction();
            } else if (actionsVisible) {
                actionsView.hide();
            }

            linkView.setVisibility(category.showLink ? View.VISIBLE : View.GONE);

            if (category.showLink) {
                String rawLinkText = Translations.get("Create high quality landscapes");
                SpannableString linkText = new SpannableString(rawLinkText);
                linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);

                linkView.setText(linkText);
                linkView.setOnClickListener((view) -> onLinkClicked(view));
            }

            // The tag holds the id shown before this bind. A first bind creates the adapter and
            // registers the list. The same id diffs the items. A new id drops the old map entry
            // only if it still points at this list, registers the new id, and resets the items.
            String oldCategoryId = (String) this.itemList.getTag();
            this.itemList.setTag(category.id);
            if (this.itemList.getAdapter() == null) {
                CategoryItemsAdapter adapter = new CategoryItemsAdapter(category);
                categoryListViews.put(category.id, itemList);
                this.itemList.setAdapter(adapter);
            } else if (category.id.equals(oldCategoryId)) {
                ((CategoryItemsAdapter) this.itemList.getAdapter()).updateCategory(category);
            } else {
                if (oldCategoryId != null && categoryListViews.get(oldCategoryId) == itemList) {
                    categoryListViews.remove(oldCategoryId);
                }
                categoryListViews.put(category.id, itemList);
                ((CategoryItemsAdapter) this.itemList.getAdapter()).setCategory(category);
            }

            this.itemList.setItemAnimator(null);

            // A scroll request that arrived before this category was bound is applied now, and
            // only once.
            if (!scrollHandled) {
                ItemScrollState scrollState = lastScrollState;
                if (scrollState != null && category.id.equals(scrollState.categoryId)) {
                    scrollHandled = true;
                    scrollToItem(position, scrollState.itemPosition);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A category row counts as one item.
            return 1;
        }

        public Object getCategoryTag() {
            return this.itemList.getTag();
        }
    }
}
