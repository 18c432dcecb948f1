/*
 * Binds the item_fastest layout: a LinearLayout root with a single required text view,
 * tvFastestSub. inflate creates the view tree and passes it to bind, which finds that child by id
 * and wraps it together with the root in a new instance. A view inflated elsewhere can be passed
 * straight to bind.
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

public final class ItemFastestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvFastestSub;

  private ItemFastestBinding(@NonNull LinearLayout rootView, @NonNull TextView tvFastestSub) {
    this.rootView = rootView;
    this.tvFastestSub = tvFastestSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFastestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFastestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach off gives the root layout params from it; the root is added
    // to the parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_fastest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFastestBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.tvFastestSub;
      TextView tvFastestSub = ViewBindings.findChildViewById(rootView, id);
      if (tvFastestSub == null) {
        break missingId;
      }

      return new ItemFastestBinding((LinearLayout) rootView, tvFastestSub);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
