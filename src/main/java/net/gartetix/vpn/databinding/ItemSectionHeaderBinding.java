/*
 * Binds the item_section_header layout: a LinearLayout root holding a chevron image and two text
 * views for title and meta. inflate builds the tree and delegates to bind. bind checks the
 * children one by one and fills the final fields only after every lookup succeeds. When a view is
 * missing, bind throws an exception that names the first absent id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.gartetix.vpn.R;

public final class ItemSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivSectionChevron;

  @NonNull
  public final TextView tvSectionMeta;

  @NonNull
  public final TextView tvSectionTitle;

  private ItemSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivSectionChevron, @NonNull TextView tvSectionMeta,
      @NonNull TextView tvSectionTitle) {
    this.rootView = rootView;
    this.ivSectionChevron = ivSectionChevron;
    this.tvSectionMeta = tvSectionMeta;
    this.tvSectionTitle = tvSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to resolve layout params; attaching happens explicitly below, and
    // only on request.
    View root = inflater.inflate(R.layout.item_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionHeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in the order chevron, meta, title. If both meta and title are absent, the
      // exception names tvSectionMeta because that check runs first.
      id = R.id.ivSectionChevron;
      ImageView ivSectionChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivSectionChevron == null) {
        break missingId;
      }

      id = R.id.tvSectionMeta;
      TextView tvSectionMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionMeta == null) {
        break missingId;
      }

      id = R.id.tvSectionTitle;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemSectionHeaderBinding((LinearLayout) rootView, ivSectionChevron, tvSectionMeta,
          tvSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
