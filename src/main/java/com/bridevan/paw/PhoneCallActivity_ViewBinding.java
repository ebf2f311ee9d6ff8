package com.bridevan.paw;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * ButterKnife binding of the answer and hangup buttons and call info text of PhoneCallActivity.
 */
public class PhoneCallActivity_ViewBinding implements Unbinder {
  private PhoneCallActivity target;

  private View answerButtonView;
  private View hangupButtonView;

  @UiThread
  public PhoneCallActivity_ViewBinding(PhoneCallActivity target) {
    // Binds against the decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhoneCallActivity_ViewBinding(final PhoneCallActivity target, View source) {
    this.target = target;

    View view;
    // Throws if R.id.answer is missing from the layout; the description string names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.answer, "field 'answer' and method 'onAnswerClicked'");
    target.answer = Utils.castView(view, R.id.answer, "field 'answer'", Button.class);
    answerButtonView = view;
    // The debouncing listener drops rapid repeated clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAnswerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.hangup, "field 'hangup' and method 'onHangupClicked'");
    target.hangup = Utils.castView(view, R.id.hangup, "field 'hangup'", Button.class);
    hangupButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHangupClicked();
      }
    });
    target.callInfo = Utils.findRequiredViewAsType(source, R.id.callInfo, "field 'callInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhoneCallActivity target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.answer = null;
    target.hangup = null;
    target.callInfo = null;

    // Listeners are removed so the button views stop calling into the released activity.
    answerButtonView.setOnClickListener(null);
    answerButtonView = null;
    hangupButtonView.setOnClickListener(null);
    hangupButtonView = null;
  }
}
