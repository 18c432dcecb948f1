/*
 * Binds the item_device layout, whose root is a LinearLayout holding three required text views.
 * Both inflate overloads build the view tree and pass it to bind, which can also wrap a view
 * inflated elsewhere. bind looks each child up by id and calls the private constructor only once
 * all three are found, so an instance never holds a null view.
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

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnRevoke;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDeviceSub;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView btnRevoke,
      @NonNull TextView tvDeviceName, @NonNull TextView tvDeviceSub) {
    this.rootView = rootView;
    this.btnRevoke = btnRevoke;
    this.tvDeviceName = tvDeviceName;
    this.tvDeviceSub = tvDeviceSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root takes no layout params from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the root's layout params are resolved
    // against it, while attaching is left to addView below. That step needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnRevoke;
      TextView btnRevoke = ViewBindings.findChildViewById(rootView, id);
      if (btnRevoke == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvDeviceSub;
      TextView tvDeviceSub = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceSub == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemDeviceBinding((LinearLayout) rootView, btnRevoke, tvDeviceName, tvDeviceSub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
