/*
 * Holds typed references to the views of the fragment_settings layout: a LinearLayout root with
 * one EditText, five LinearLayout rows, two CheckBoxes and eleven TextViews. Either inflate
 * overload builds the tree from the layout and passes it to bind; bind can also be called on an
 * existing tree. bind resolves all nineteen children by id in a fixed order and builds the binding
 * only once each is found, so a returned instance never holds a null field. The binding keeps no
 * state beyond these references.
 */
package net.gartetix.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.gartetix.vpn.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etDns;

  @NonNull
  public final LinearLayout rowAccount;

  @NonNull
  public final LinearLayout rowAlwaysOn;

  @NonNull
  public final LinearLayout rowFirstHop;

  @NonNull
  public final LinearLayout rowPreferred;

  @NonNull
  public final LinearLayout rowSplitTunnel;

  @NonNull
  public final TextView secAccount;

  @NonNull
  public final TextView secNetwork;

  @NonNull
  public final TextView secRouting;

  @NonNull
  public final TextView secSystem;

  /**
   * Declared as CheckBox, so the view with id switchAutostart must be a CheckBox or a subclass;
   * any other widget makes bind throw ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final CheckBox switchAutostart;

  @NonNull
  public final CheckBox switchMultiHop;

  @NonNull
  public final TextView tvAccountValue;

  @NonNull
  public final TextView tvDnsHint;

  @NonNull
  public final TextView tvFirstHopValue;

  @NonNull
  public final TextView tvHopPath;

  @NonNull
  public final TextView tvPreferredValue;

  @NonNull
  public final TextView tvScreenTitle;

  @NonNull
  public final TextView tvSplitValue;

  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull EditText etDns,
      @NonNull LinearLayout rowAccount, @NonNull LinearLayout rowAlwaysOn,
      @NonNull LinearLayout rowFirstHop, @NonNull LinearLayout rowPreferred,
      @NonNull LinearLayout rowSplitTunnel, @NonNull TextView secAccount,
      @NonNull TextView secNetwork, @NonNull TextView secRouting, @NonNull TextView secSystem,
      @NonNull CheckBox switchAutostart, @NonNull CheckBox switchMultiHop,
      @NonNull TextView tvAccountValue, @NonNull TextView tvDnsHint,
      @NonNull TextView tvFirstHopValue, @NonNull TextView tvHopPath,
      @NonNull TextView tvPreferredValue, @NonNull TextView tvScreenTitle,
      @NonNull TextView tvSplitValue) {
    this.rootView = rootView;
    this.etDns = etDns;
    this.rowAccount = rowAccount;
    this.rowAlwaysOn = rowAlwaysOn;
    this.rowFirstHop = rowFirstHop;
    this.rowPreferred = rowPreferred;
    this.rowSplitTunnel = rowSplitTunnel;
    this.secAccount = secAccount;
    this.secNetwork = secNetwork;
    this.secRouting = secRouting;
    this.secSystem = secSystem;
    this.switchAutostart = switchAutostart;
    this.switchMultiHop = switchMultiHop;
    this.tvAccountValue = tvAccountValue;
    this.tvDnsHint = tvDnsHint;
    this.tvFirstHopValue = tvFirstHopValue;
    this.tvHopPath = tvHopPath;
    this.tvPreferredValue = tvPreferredValue;
    this.tvScreenTitle = tvScreenTitle;
    this.tvSplitValue = tvSplitValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is inflated detached, and the inflater has no container from
    // which to create the root's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded; the parent only supplies layout params here. The addView
    // below does the attaching, which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, used for the error message.
    int id;
    // Order matters only for reporting: if both etDns and tvSplitValue are missing, the first
    // lookup fails, id keeps R.id.etDns, and the exception names only that view.
    missingId: {
      id = R.id.etDns;
      // The generic lookup is cast to the declared type on assignment, so a view with the right id
      // but the wrong class fails with ClassCastException rather than the missing-view message.
      EditText etDns = ViewBindings.findChildViewById(rootView, id);
      if (etDns == null) {
        break missingId;
      }

      id = R.id.rowAccount;
      LinearLayout rowAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowAccount == null) {
        break missingId;
      }

      id = R.id.rowAlwaysOn;
      LinearLayout rowAlwaysOn = ViewBindings.findChildViewById(rootView, id);
      if (rowAlwaysOn == null) {
        break missingId;
      }

      id = R.id.rowFirstHop;
      LinearLayout rowFirstHop = ViewBindings.findChildViewById(rootView, id);
      if (rowFirstHop == null) {
        break missingId;
      }

      id = R.id.rowPreferred;
      LinearLayout rowPreferred = ViewBindings.findChildViewById(rootView, id);
      if (rowPreferred == null) {
        break missingId;
      }

      id = R.id.rowSplitTunnel;
      LinearLayout rowSplitTunnel = ViewBindings.findChildViewById(rootView, id);
      if (rowSplitTunnel == null) {
        break missingId;
      }

      id = R.id.secAccount;
      TextView secAccount = ViewBindings.findChildViewById(rootView, id);
      if (secAccount == null) {
        break missingId;
      }

      id = R.id.secNetwork;
      TextView secNetwork = ViewBindings.findChildViewById(rootView, id);
      if (secNetwork == null) {
        break missingId;
      }

      id = R.id.secRouting;
      TextView secRouting = ViewBindings.findChildViewById(rootView, id);
      if (secRouting == null) {
        break missingId;
      }

      id = R.id.secSystem;
      TextView secSystem = ViewBindings.findChildViewById(rootView, id);
      if (secSystem == null) {
        break missingId;
      }

      id = R.id.switchAutostart;
      CheckBox switchAutostart = ViewBindings.findChildViewById(rootView, id);
      if (switchAutostart == null) {
        break missingId;
      }

      id = R.id.switchMultiHop;
      CheckBox switchMultiHop = ViewBindings.findChildViewById(rootView, id);
      if (switchMultiHop == null) {
        break missingId;
      }

      id = R.id.tvAccountValue;
      TextView tvAccountValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountValue == null) {
        break missingId;
      }

      id = R.id.tvDnsHint;
      TextView tvDnsHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDnsHint == null) {
        break missingId;
      }

      id = R.id.tvFirstHopValue;
      TextView tvFirstHopValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFirstHopValue == null) {
        break missingId;
      }

      id = R.id.tvHopPath;
      TextView tvHopPath = ViewBindings.findChildViewById(rootView, id);
      if (tvHopPath == null) {
        break missingId;
      }

      id = R.id.tvPreferredValue;
      TextView tvPreferredValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPreferredValue == null) {
        break missingId;
      }

      id = R.id.tvScreenTitle;
      TextView tvScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenTitle == null) {
        break missingId;
      }

      id = R.id.tvSplitValue;
      TextView tvSplitValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSplitValue == null) {
        break missingId;
      }

      // The root cast comes after every child lookup, so a root that is not a LinearLayout shows
      // up as ClassCastException only once all nineteen ids resolve.
      return new FragmentSettingsBinding((LinearLayout) rootView, etDns, rowAccount, rowAlwaysOn,
          rowFirstHop, rowPreferred, rowSplitTunnel, secAccount, secNetwork, secRouting, secSystem,
          switchAutostart, switchMultiHop, tvAccountValue, tvDnsHint, tvFirstHopValue, tvHopPath,
          tvPreferredValue, tvScreenTitle, tvSplitValue);
    }
    // Reached only through a break, so id holds the first unresolved id; getResourceName turns it
    // into the package:id/name form that follows the message prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
