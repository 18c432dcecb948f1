/*
 * Gives typed access to the fragment_stats layout: a LinearLayout root containing a RouteView, a
 * SparklineView and sixteen TextViews. Inflation and binding share one path: both inflate
 * overloads build the tree and end in bind. bind looks up all eighteen children by id, stops at
 * the first absent one and throws, and otherwise wraps them in a new instance. The binding holds
 * view references only and keeps no other state.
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
import net.gartetix.vpn.RouteView;
import net.gartetix.vpn.SparklineView;

public final class FragmentStatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * RouteView is a class from this app's own package, not the framework, so the layout must hold a
   * RouteView or a subclass under this id for bind to succeed.
   */
  @NonNull
  public final RouteView route;

  @NonNull
  public final TextView secAllTime;

  @NonNull
  public final TextView secSession;

  /**
   * Like route, this must be the app's own SparklineView type under this id, or the lookup in bind
   * fails on the cast.
   */
  @NonNull
  public final SparklineView sparkline;

  @NonNull
  public final TextView tvCurDown;

  @NonNull
  public final TextView tvCurDownUnit;

  @NonNull
  public final TextView tvCurUp;

  @NonNull
  public final TextView tvCurUpUnit;

  @NonNull
  public final TextView tvExitNode;

  @NonNull
  public final TextView tvLifeDown;

  @NonNull
  public final TextView tvLifeUp;

  @NonNull
  public final TextView tvPath;

  @NonNull
  public final TextView tvPeakDown;

  @NonNull
  public final TextView tvScreenTitle;

  @NonNull
  public final TextView tvSessDown;

  @NonNull
  public final TextView tvSessUp;

  @NonNull
  public final TextView tvStatState;

  @NonNull
  public final TextView tvUptime;

  private FragmentStatsBinding(@NonNull LinearLayout rootView, @NonNull RouteView route,
      @NonNull TextView secAllTime, @NonNull TextView secSession, @NonNull SparklineView sparkline,
      @NonNull TextView tvCurDown, @NonNull TextView tvCurDownUnit, @NonNull TextView tvCurUp,
      @NonNull TextView tvCurUpUnit, @NonNull TextView tvExitNode, @NonNull TextView tvLifeDown,
      @NonNull TextView tvLifeUp, @NonNull TextView tvPath, @NonNull TextView tvPeakDown,
      @NonNull TextView tvScreenTitle, @NonNull TextView tvSessDown, @NonNull TextView tvSessUp,
      @NonNull TextView tvStatState, @NonNull TextView tvUptime) {
    this.rootView = rootView;
    this.route = route;
    this.secAllTime = secAllTime;
    this.secSession = secSession;
    this.sparkline = sparkline;
    this.tvCurDown = tvCurDown;
    this.tvCurDownUnit = tvCurDownUnit;
    this.tvCurUp = tvCurUp;
    this.tvCurUpUnit = tvCurUpUnit;
    this.tvExitNode = tvExitNode;
    this.tvLifeDown = tvLifeDown;
    this.tvLifeUp = tvLifeUp;
    this.tvPath = tvPath;
    this.tvPeakDown = tvPeakDown;
    this.tvScreenTitle = tvScreenTitle;
    this.tvSessDown = tvSessDown;
    this.tvSessUp = tvSessUp;
    this.tvStatState = tvStatState;
    this.tvUptime = tvUptime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached and gets no
    // layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater with attach set to false, so it can shape the root's layout
    // params without adding the root; adding happens below only on request.
    View root = inflater.inflate(R.layout.fragment_stats, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStatsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, used for the error message.
    int id;
    // Eighteen lookups run from route to tvUptime. If only sparkline is absent, route, secAllTime
    // and secSession are found, the fourth lookup returns null, id stays R.id.sparkline, and the
    // remaining fourteen are never tried.
    missingId: {
      id = R.id.route;
      // Assigning the generic result to RouteView inserts a cast, so a plain View under this id
      // throws ClassCastException here rather than reaching the missing-view message.
      RouteView route = ViewBindings.findChildViewById(rootView, id);
      if (route == null) {
        break missingId;
      }

      id = R.id.secAllTime;
      TextView secAllTime = ViewBindings.findChildViewById(rootView, id);
      if (secAllTime == null) {
        break missingId;
      }

      id = R.id.secSession;
      TextView secSession = ViewBindings.findChildViewById(rootView, id);
      if (secSession == null) {
        break missingId;
      }

      id = R.id.sparkline;
      SparklineView sparkline = ViewBindings.findChildViewById(rootView, id);
      if (sparkline == null) {
        break missingId;
      }

      id = R.id.tvCurDown;
      TextView tvCurDown = ViewBindings.findChildViewById(rootView, id);
      if (tvCurDown == null) {
        break missingId;
      }

      id = R.id.tvCurDownUnit;
      TextView tvCurDownUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvCurDownUnit == null) {
        break missingId;
      }

      id = R.id.tvCurUp;
      TextView tvCurUp = ViewBindings.findChildViewById(rootView, id);
      if (tvCurUp == null) {
        break missingId;
      }

      id = R.id.tvCurUpUnit;
      TextView tvCurUpUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvCurUpUnit == null) {
        break missingId;
      }

      id = R.id.tvExitNode;
      TextView tvExitNode = ViewBindings.findChildViewById(rootView, id);
      if (tvExitNode == null) {
        break missingId;
      }

      id = R.id.tvLifeDown;
      TextView tvLifeDown = ViewBindings.findChildViewById(rootView, id);
      if (tvLifeDown == null) {
        break missingId;
      }

      id = R.id.tvLifeUp;
      TextView tvLifeUp = ViewBindings.findChildViewById(rootView, id);
      if (tvLifeUp == null) {
        break missingId;
      }

      id = R.id.tvPath;
      TextView tvPath = ViewBindings.findChildViewById(rootView, id);
      if (tvPath == null) {
        break missingId;
      }

      id = R.id.tvPeakDown;
      TextView tvPeakDown = ViewBindings.findChildViewById(rootView, id);
      if (tvPeakDown == null) {
        break missingId;
      }

      id = R.id.tvScreenTitle;
      TextView tvScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenTitle == null) {
        break missingId;
      }

      id = R.id.tvSessDown;
      TextView tvSessDown = ViewBindings.findChildViewById(rootView, id);
      if (tvSessDown == null) {
        break missingId;
      }

      id = R.id.tvSessUp;
      TextView tvSessUp = ViewBindings.findChildViewById(rootView, id);
      if (tvSessUp == null) {
        break missingId;
      }

      id = R.id.tvStatState;
      TextView tvStatState = ViewBindings.findChildViewById(rootView, id);
      if (tvStatState == null) {
        break missingId;
      }

      id = R.id.tvUptime;
      TextView tvUptime = ViewBindings.findChildViewById(rootView, id);
      if (tvUptime == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeed; the LinearLayout cast can still fail if
      // the inflated root has another type.
      return new FragmentStatsBinding((LinearLayout) rootView, route, secAllTime, secSession,
          sparkline, tvCurDown, tvCurDownUnit, tvCurUp, tvCurUpUnit, tvExitNode, tvLifeDown,
          tvLifeUp, tvPath, tvPeakDown, tvScreenTitle, tvSessDown, tvSessUp, tvStatState, tvUptime);
    }
    // id holds the first id that could not be found; its resource name, in package:id/name form,
    // is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
