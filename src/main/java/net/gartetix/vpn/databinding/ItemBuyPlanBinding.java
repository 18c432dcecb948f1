/*
 * Maps the item_buy_plan layout onto four TextView fields under a LinearLayout root. inflate
 * builds the view tree and calls bind, and bind can also be given an existing tree. Each of the
 * four ids must resolve, in the order name, price, sub, tag, before an instance is created; the
 * first missing one ends binding with an exception.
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

public final class ItemBuyPlanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvPlanName;

  @NonNull
  public final TextView tvPlanPrice;

  @NonNull
  public final TextView tvPlanSub;

  @NonNull
  public final TextView tvPlanTag;

  private ItemBuyPlanBinding(@NonNull LinearLayout rootView, @NonNull TextView tvPlanName,
      @NonNull TextView tvPlanPrice, @NonNull TextView tvPlanSub, @NonNull TextView tvPlanTag) {
    this.rootView = rootView;
    this.tvPlanName = tvPlanName;
    this.tvPlanPrice = tvPlanPrice;
    this.tvPlanSub = tvPlanSub;
    this.tvPlanTag = tvPlanTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBuyPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBuyPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only shapes the root's layout params, and the addView
    // below attaches it, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_buy_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBuyPlanBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, used for the error message.
    int id;
    // Example: with tvPlanSub absent, tvPlanName and tvPlanPrice resolve, the third lookup returns
    // null, id is left as R.id.tvPlanSub, and tvPlanTag is never looked up.
    missingId: {
      id = R.id.tvPlanName;
      TextView tvPlanName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanName == null) {
        break missingId;
      }

      id = R.id.tvPlanPrice;
      TextView tvPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanPrice == null) {
        break missingId;
      }

      id = R.id.tvPlanSub;
      TextView tvPlanSub = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanSub == null) {
        break missingId;
      }

      id = R.id.tvPlanTag;
      TextView tvPlanTag = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanTag == null) {
        break missingId;
      }

      return new ItemBuyPlanBinding((LinearLayout) rootView, tvPlanName, tvPlanPrice, tvPlanSub,
          tvPlanTag);
    }
    // The error names the view by resource name (package:id/tvPlanSub in the example above) rather
    // than by the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
