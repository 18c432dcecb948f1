/*
 * Binds the item_server row layout: a LinearLayout root with eight required children. These are
 * two image views, a plain View named pointOn, a SwitchCompat, and four text views. inflate
 * creates the tree and hands it to bind, which resolves every child by id in field order. Only
 * when all are present does bind construct the instance, so each public field is non-null and
 * fixed for its lifetime. A missing child ends bind with an exception that names that id.
 */
package net.gartetix.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.gartetix.vpn.R;

public final class ItemServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivChevron;

  @NonNull
  public final ImageView ivNodeIcon;

  /**
   * Typed as plain View, so any view type carrying the pointOn id satisfies the lookup.
   */
  @NonNull
  public final View pointOn;

  @NonNull
  public final SwitchCompat swSubnet;

  @NonNull
  public final TextView tvPing;

  @NonNull
  public final TextView tvServerName;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvVia;

  private ItemServerBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivChevron,
      @NonNull ImageView ivNodeIcon, @NonNull View pointOn, @NonNull SwitchCompat swSubnet,
      @NonNull TextView tvPing, @NonNull TextView tvServerName, @NonNull TextView tvSpeed,
      @NonNull TextView tvVia) {
    this.rootView = rootView;
    this.ivChevron = ivChevron;
    this.ivNodeIcon = ivNodeIcon;
    this.pointOn = pointOn;
    this.swSubnet = swSubnet;
    this.tvPing = tvPing;
    this.tvServerName = tvServerName;
    this.tvSpeed = tvSpeed;
    this.tvVia = tvVia;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from the parent, but the root is added to it only when attachToParent is
    // true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // The chain stops at the first null, so a layout lacking both ivNodeIcon and tvVia reports
      // only ivNodeIcon.
      id = R.id.ivChevron;
      ImageView ivChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivChevron == null) {
        break missingId;
      }

      id = R.id.ivNodeIcon;
      ImageView ivNodeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivNodeIcon == null) {
        break missingId;
      }

      id = R.id.pointOn;
      View pointOn = ViewBindings.findChildViewById(rootView, id);
      if (pointOn == null) {
        break missingId;
      }

      id = R.id.swSubnet;
      // findChildViewById is generic, so the assignment casts to SwitchCompat. A view of another
      // type with this id throws ClassCastException here rather than being reported as missing.
      SwitchCompat swSubnet = ViewBindings.findChildViewById(rootView, id);
      if (swSubnet == null) {
        break missingId;
      }

      id = R.id.tvPing;
      TextView tvPing = ViewBindings.findChildViewById(rootView, id);
      if (tvPing == null) {
        break missingId;
      }

      id = R.id.tvServerName;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      id = R.id.tvSpeed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tvVia;
      TextView tvVia = ViewBindings.findChildViewById(rootView, id);
      if (tvVia == null) {
        break missingId;
      }

      // All eight lookups succeeded; the root must still be a LinearLayout for the cast.
      return new ItemServerBinding((LinearLayout) rootView, ivChevron, ivNodeIcon, pointOn, swSubnet,
          tvPing, tvServerName, tvSpeed, tvVia);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
