/*
 * Wraps the item_section_empty layout: a LinearLayout root with two required text views,
 * btnEmptyAdd and tvEmptyDesc. Both inflate overloads end in bind, which looks the children up in
 * that order. bind either builds an instance holding all three views or throws an exception that
 * names the first missing id.
 */
package net.gartetix.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.gartetix.vpn.R;

public final class ItemSectionEmptyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnEmptyAdd;

  @NonNull
  public final TextView tvEmptyDesc;

  private ItemSectionEmptyBinding(@NonNull LinearLayout rootView, @NonNull TextView btnEmptyAdd,
      @NonNull TextView tvEmptyDesc) {
    this.rootView = rootView;
    this.btnEmptyAdd = btnEmptyAdd;
    this.tvEmptyDesc = tvEmptyDesc;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    // This form uses no parent, so the view is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSectionEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_section_empty, parent, false);
    if (attachToParent) {
      // parent is marked Nullable, but it must be non-null on this path because attaching
      // dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionEmptyBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnEmptyAdd;
      TextView btnEmptyAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyAdd == null) {
        break missingId;
      }

      id = R.id.tvEmptyDesc;
      TextView tvEmptyDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyDesc == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded, so neither field is null.
      return new ItemSectionEmptyBinding((LinearLayout) rootView, btnEmptyAdd, tvEmptyDesc);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
