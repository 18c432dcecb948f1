/*
 * Binds the fragment_servers layout to typed references: a LinearLayout root holding a
 * RecyclerView and two TextViews. Callers either inflate the layout, which builds the view tree
 * and hands it to bind, or call bind on a tree they already have. bind looks up the three children
 * and returns a binding only if it finds every one; otherwise it throws.
 */
package net.gartetix.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.gartetix.vpn.R;

public final class FragmentServersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvServers;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvScreenTitle;

  private FragmentServersBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvServers,
      @NonNull TextView tvConnectionStatus, @NonNull TextView tvScreenTitle) {
    this.rootView = rootView;
    this.rvServers = rvServers;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvScreenTitle = tvScreenTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // done in the next step. A null parent is fine while attachToParent is false, but addView on
    // it throws when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_servers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServersBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, used for the error message.
    int id;
    // Lookups run in field order and stop at the first miss; if tvConnectionStatus is absent, id
    // still holds R.id.tvConnectionStatus and the message ends with its resource name in
    // package:id/tvConnectionStatus form.
    missingId: {
      id = R.id.rvServers;
      RecyclerView rvServers = ViewBindings.findChildViewById(rootView, id);
      if (rvServers == null) {
        break missingId;
      }

      id = R.id.tvConnectionStatus;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tvScreenTitle;
      TextView tvScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even when all three children
      // were found.
      return new FragmentServersBinding((LinearLayout) rootView, rvServers, tvConnectionStatus,
          tvScreenTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
