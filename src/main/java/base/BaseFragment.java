package base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import android.content.Context;

import rs.core.event.EventSignal;

/**
 * Fragment base: the view comes from doCreateView, back presses from the hosting activity reach
 * onBackPressed (doBackPressed by default), and doDestroy runs when the fragment is destroyed.
 * attachedSignal and detachedSignal tell when it joins and leaves its activity.
 */
public class BaseFragment extends Fragment {
    public final EventSignal<Fragment> attachedSignal = new EventSignal<>();
    public final EventSignal<Fragment> detachedSignal = new EventSignal<>();
    private String logTag = "BaseFragment";

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return doCreateView(inflater, container, savedInstanceState);
    }

    @Nullable
    protected View doCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    /** True when the fragment handled the back press, and the activity stays as it is. */
    public boolean onBackPressed() {
        return doBackPressed();
    }

    protected boolean doBackPressed() {
        return false;
    }

    public boolean isNavigationHidden() {
        return false;
    }

    /** The view with the given id in this fragment's view, which must exist already. */
    protected View findView(int id) {
        return requireView().findViewById(id);
    }

    protected void enableOptionsMenu(boolean enabled) {
        setHasOptionsMenu(enabled);
    }

    protected void invalidateMenu() {
        requireActivity().invalidateOptionsMenu();
    }

    protected void setResult(int resultCode, @Nullable Intent data) {
        requireActivity().setResult(resultCode, data);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        attachedSignal.dispatch(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detachedSignal.dispatch(this);
    }

    @Override
    public void onDestroy() {
        doDestroy();
        super.onDestroy();
    }

    protected void doDestroy() {
    }

    /** The screen's title: the activity's, which its action bar shows. */
    protected void setTitle(CharSequence title) {
        requireActivity().setTitle(title);
    }
}
