/*
 * A round badge that shows the initials of a name, with an optional small icon above them, built
 * by inflating its own layout into this RelativeLayout and centering it. The child views are
 * looked up in onFinishInflate, so populateView and setIcon need that to have run first. The
 * watcher status picks the background drawable and the text color, and whether an icon is set
 * picks the size of the initials text.
 */
package com.dorralio.livesafesdk.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.utils.NameUtils;

public final class ContactInitialView extends RelativeLayout {

  private TextView tvInitials;
  private ImageView ivTopIcon;
  private Drawable icon;

  private WatcherStatus watcherStatus;


  public enum WatcherStatus {
    /** User isn't connected to the chat **/
    PASSIVE,
    /** User isn't present on screen **/
    NOT_PRESENT,
    /** User is present selected chat on screen **/
    PRESENT, LIST_MODE,
  }


  public ContactInitialView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.ls_initials_view, this, true);

    setGravity(Gravity.CENTER);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    tvInitials = (TextView) findViewById(R.id.tvInitials);
    ivTopIcon = (ImageView) findViewById(R.id.ivTopIcon);

    updateImage();

    // Every badge starts in LIST_MODE; before this line getWatcherStatus returns null.
    updateWatchingStatus(WatcherStatus.LIST_MODE);
  }

  /**
   * The initials shrink from size 10 to 9 when an icon is shown above them, and go back to 10 when
   * the icon is cleared with null.
   */
  private void updateImage() {
    if (icon == null) {
      ivTopIcon.setVisibility(GONE);
      tvInitials.setTextSize(10);
    } else {
      ivTopIcon.setVisibility(VISIBLE);
      ivTopIcon.setImageDrawable(icon);
      tvInitials.setTextSize(9);
    }
  }

  public void setIcon(Drawable drawable) {
    icon = drawable;
    updateImage();
  }

  public void populateView(String name) {
    tvInitials.setText(NameUtils.getInitials(name));
  }

  public WatcherStatus getWatcherStatus() {
      return watcherStatus;
  }

  /**
   * Stores the status and then restyles the badge: PASSIVE gets a gray circle, while PRESENT and
   * NOT_PRESENT get their own selector backgrounds; all three use white text.
   */
  private void updateWatchingStatus(WatcherStatus value) {
    watcherStatus = value;
    switch (watcherStatus) {
      case PASSIVE:
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ls_gray_circle));
        tvInitials.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        break;
      case PRESENT:
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ls_selector_initials_watching_bk));
        tvInitials.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        break;
      case NOT_PRESENT:
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ls_selector_initials_invited_bk));
        tvInitials.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        break;
      case LIST_MODE:
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ls_selector_initials_bk));
        // A color state list is used instead of one color, so the text color changes with the view
        // state in the same way as the selector background.
        tvInitials.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.gray_to_white));
        break;
    }
  }


}
