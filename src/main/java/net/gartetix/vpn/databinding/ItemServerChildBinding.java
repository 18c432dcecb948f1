/*
 * Binds the item_server_child layout: a LinearLayout root with a plain View called pointOn and
 * three text views for name, ping and tier. Both inflate overloads delegate to bind after
 * inflating. bind finds the four children in order and wraps them with the root, or throws naming
 * the first id it cannot find. Fields are final and set once, from bind's results only.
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

public final class ItemServerChildBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so the lookup accepts whatever view type carries this id.
   */
  @NonNull
  public final View pointOn;

  @NonNull
  public final TextView tvChildName;

  @NonNull
  public final TextView tvChildPing;

  @NonNull
  public final TextView tvChildTier;

  private ItemServerChildBinding(@NonNull LinearLayout rootView, @NonNull View pointOn,
      @NonNull TextView tvChildName, @NonNull TextView tvChildPing, @NonNull TextView tvChildTier) {
    this.rootView = rootView;
    this.pointOn = pointOn;
    this.tvChildName = tvChildName;
    this.tvChildPing = tvChildPing;
    this.tvChildTier = tvChildTier;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerChildBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerChildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent for layout params but never attached by the inflater;
    // addView does that only on request.
    View root = inflater.inflate(R.layout.item_server_child, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerChildBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Order matters for the error: if pointOn and tvChildTier are both missing, only pointOn is
      // named.
      id = R.id.pointOn;
      View pointOn = ViewBindings.findChildViewById(rootView, id);
      if (pointOn == null) {
        break missingId;
      }

      id = R.id.tvChildName;
      TextView tvChildName = ViewBindings.findChildViewById(rootView, id);
      if (tvChildName == null) {
        break missingId;
      }

      id = R.id.tvChildPing;
      TextView tvChildPing = ViewBindings.findChildViewById(rootView, id);
      if (tvChildPing == null) {
        break missingId;
      }

      id = R.id.tvChildTier;
      TextView tvChildTier = ViewBindings.findChildViewById(rootView, id);
      if (tvChildTier == null) {
        break missingId;
      }

      // Every lookup returned a view, so the instance holds four non-null children plus the cast
      // root.
      return new ItemServerChildBinding((LinearLayout) rootView, pointOn, tvChildName, tvChildPing,
          tvChildTier);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
