/*
 * Runs the real-name and play-time checks for the app by watching every activity through lifecycle
 * callbacks registered in `init`. On each resume, outside visitor mode, it either starts a
 * one-time sync or re-shows the dialog that was last recorded. The sync waits 500 ms and reads
 * stored auth info, then fetches an IP and sends an auth request whose success leads to `check`.
 * `check` picks the tip, auth or minor time-check path. For minors, the server's remaining time is
 * counted down on a `Timer` thread. When it runs out, the time-over dialog is posted back to the
 * main-thread handler.
 */
package com.wh.authsdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AuthSDK {
    private static final String[]  SPACE_P = new String[]{};

    private static volatile AuthSDK mInstance;

    /**
     * Activities in creation order; the last entry is treated as the foreground activity by
     * `getContext`.
     */
    private List<Activity> mActivityList = new ArrayList<>();

    private Context mContext;

    /**
     * Stays true until a sync decides no further server check is needed; while true, resumes call
     * `sync` instead of `resumeDlg`.
     */
    private boolean mNeedSync = true;

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    private Handler mHandler;

    /**
     * Remaining play time in timer ticks, one tick per `SECOND`, decremented on the timer thread.
     */
    private long mSurplusTime;

    public static AuthSDK getInstance() {
        synchronized (AuthSDK.class) {
            if (mInstance == null) {
                mInstance = new AuthSDK();
            }
        }
        return mInstance;
    }

    public void init(Context context){
        Logger.i("AuthSDK","init");
        this.mContext = context;
        // Bound to the main looper so that work posted from the delayed sync and from the timer
        // thread runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.i("AuthSDK","onActivityCreated",activity);
                // Resumes also add missing activities, but `contains` keeps each activity listed
                // once.
                if (!mActivityList.contains(activity)) {
                    mActivityList.add(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.i("AuthSDK","onActivityStarted",activity);

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.i("AuthSDK","onActivityResumed",activity);
                if (!mActivityList.contains(activity)) {
                    mActivityList.add(activity);
                }

                // In visitor mode no sync or dialog is triggered on resume.
                if(AuthApplication.getIns().isVs()){
                    return;
                }
                if (mNeedSync) {
                    sync();
                } else {
                    resumeDlg();
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.i("AuthSDK","onActivityPaused",activity);

            }

            @Override
            public void onActivityStopped(Activity activity) {
                Logger.i("AuthSDK","onActivityStopped",activity);

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.i("AuthSDK","onActivityDestroyed",activity);

                // Removing the activity and its dialog keeps `getContext` from returning a
                // destroyed activity.
                mActivityList.remove(activity);
                DialogManager.getInstance().removeDialog(activity);
            }
        };
        // Callbacks are only registered when the application context really is an `Application`;
        // otherwise lifecycle tracking silently never starts.
        if(context.getApplicationContext() instanceof Application){
            Application app = (Application) context.getApplicationContext();
            app.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }

    }

    /**
     * Returns null when no activity is tracked, and every dialog path checks for that before
     * showing.
     */
    private Activity getContext(){
        Logger.i("AuthSDK",mActivityList);
        if(mActivityList.isEmpty()){
            return null;
        } else {
            int size = mActivityList.size();
            return  mActivityList.get(size -1);
        }
    }


    /**
     * Re-shows the last recorded dialog class on the current activity unless it is already
     * showing; classes other than the three listed are dismissed and not restored.
     */
    private void resumeDlg(){
        Class mLastDialog = DialogManager.getInstance().getLastDialog();
        if(mLastDialog != null){
            Dialog dialog = DialogManager.getInstance().getDialog(getContext(), mLastDialog);
            if(dialog != null&&dialog.isShowing()){
                return;
            }
            // Dismisses any stale dialog before building a fresh one for the now-resumed activity.
            DialogManager.getInstance().dismissDialog();
            if(mLastDialog == AuthDialog.class){
                showAuthDlg();
            }else if(mLastDialog == AuthTipDialog.class){
                showAuthTipDlg();
            }else if(mLastDialog == AdultTimeOverDialog.class){
                showAdultTimeOverDlg();
            }
        }
    }

    private void showAuthTipDlg() {
        Activity activity = getContext();
        if(activity==null||activity.isFinishing()){
            return;
        }
        String notice = ConfigManager.getInstance().getNotice();
        if(TextUtils.isEmpty(notice)){
            // Built-in fallback used when the config has no notice text.
            notice = "游客（未实名用户）请完成实名认证才\n可游戏。";
        }
        DialogManager.getInstance().showAuthTipDialog(activity, notice, new AuthTipDialog.AuthTipDialogCallback() {
            @Override
            public void onExit() {
                System.exit(-1);
            }

            @Override
            public void onConfirm() {
                showAuthDlg();
            }
        });
    }

    private void showAuthDlg() {
        Activity activity = getContext();
        if(activity==null||activity.isFinishing()){
            return;
        }
        DialogManager.getInstance()
                .showAuthDialog(activity, new AuthDialog.AuthDialogCallback() {
                    @Override
                    public void onResult(boolean adult) {
                        // A minor's result leads straight to the server time check, while an adult
                        // result ends with the dialog dismissed.
                        DialogManager.getInstance().dismissDialog();
                        if(!adult){
                            checkTeenagerGameTime();
                        }
                    }
                });
    }

    private void showAdultTimeOverDlg(){
        Activity activity = getContext();
        // With no usable activity the block cannot be shown, so the process exits instead.
        if(activity==null||activity.isFinishing()){
            System.exit(-1);
            return;
        }
        String notice = ConfigManager.getInstance().getAdultNotice();
        if(TextUtils.isEmpty(notice)){
            notice = "根据未成年人防沉迷保护法，您今日不\n允许进行登陆，您可在周五，周六，周\n日及节假日20:00-21:00进行游戏。";
        }
        DialogManager.getInstance().showAdultTimeOverDialog(activity, notice, new AdultTimeOverDialog.AdultTimeOverDialogCallback() {
            @Override
            public void onExit() {
                System.exit(-1);
            }
        });
    }

    public void checkTeenagerGameTime(){
        RemainTimeRequest request = new RemainTimeRequest(mContext);
        request.setRequestCallback(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                // A failed request is treated the same as time already spent.
                checkRemainTime((RemainTimeBean) o);
            }

            @Override
            public void onFailure(int state, String errMsg) {
                showAdultTimeOverDlg();
            }
        });
        request.execute();
    }

    /**
     * A null bean counts as no time left.
     */
    private void checkRemainTime(RemainTimeBean bean){
        if (bean == null || bean.isTimeOver()) {
            showAdultTimeOverDlg();
        } else {
            mSurplusTime = bean.getRemainTime();
            startCountDown();
        }
    }

    /**
     * Decides the dialog from config and stored auth info. An empty or "no_need_auth" setting
     * shows nothing. Missing info leads to the tip dialog, and info without a real name leads to
     * the auth dialog. A real-named minor gets the time check, and a real-named adult passes.
     */
    private void check() {
        DialogManager.getInstance().dismissDialog();
        // 支持实名认证
        String supportRealName = ConfigManager.getInstance().getSupportRealName();
        if(TextUtils.isEmpty(supportRealName)){
            return;
        }
        if (TextUtils.equals(supportRealName, "no_need_auth")) {
            return;
        }
        AuthInfoBean bean = AuthInfoBean.parse(ConfigManager.getInstance().getAuthInfo());
        if (bean == null) {
            showAuthTipDlg();
            return;
        }
        if (!bean.isRealName()) {
            showAuthDlg();
            return;
        }
        if (!bean.isAdult()) {
            checkTeenagerGameTime();
        }
    }



    /**
     * Skips if a dialog is already showing on the current activity; any exception in that lookup,
     * such as a null dialog, is swallowed and the sync goes ahead.
     */
    private void sync() {
        try {
            BaseDialog dialog = DialogManager.getInstance().getCurrentDialog(getContext());
            Logger.i("AuthSDK",dialog);
            if(dialog.isShowing()){
                return;
            }
        } catch (Exception ignored) {
        }
        // No shown code resets this flag, so the delayed work below is scheduled at most once per
        // instance.
        if(mReq){
            return;
        }
        mReq = true;
        HandlerUtils.postDelayed(mHandler, new Runnable() {
            @Override
            public void run() {
               AuthInfoBean bean = AuthInfoBean.parse(ConfigManager.getInstance()
                        .getAuthInfo());
                // A stored real-name adult needs no server round trip, so sync is simply marked
                // done.
                if (bean != null && bean.isRealName() && bean.isAdult()) {
                    mNeedSync = false;
                    return;
                }
                IpProvider.getInstance().requestIp(new IpProvider.IpCallback() {
                    @Override
                    public void onIpResult(String ip) {
                        // Marked done before the request runs, so later resumes use `resumeDlg`
                        // whatever the request returns.
                        mNeedSync = false;
                        syncGameAuthInfo(ip);
                    }
                });
            }
        }, 500);
    }

    private boolean mReq = false;
    private void syncGameAuthInfo(String ip) {
        AuthRequest request = new AuthRequest(mContext, ip);
        request.setRequestCallback(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                check();
            }

            @Override
            public void onFailure(int state, String errMsg) {
                // On failure, only stored info showing a real-named minor still gets the time
                // check.
                showTeenagerGameTimeByAuthForNotAdult();
            }
        });
        request.execute();
    }

    private void showTeenagerGameTimeByAuthForNotAdult() {
        AuthInfoBean bean = AuthInfoBean.parse(ConfigManager.getInstance()
                .getAuthInfo());
        if (bean != null && bean.isRealName() && !bean.isAdult()) {
            checkTeenagerGameTime();
        }
    }

    public final static long SECOND = 1000L;
    private Timer mTimer;
    private boolean mTimerRunning = false;

    private void cancelCountDown() {
        if (mTimer != null && mTimerRunning) {
            mTimerRunning = false;
            mTimer.cancel();
        }
    }

    /**
     * Ticks every second starting immediately. Example: a remaining time of 3 becomes 2 at 0 s, 1
     * at 1 s and 0 at 2 s, so the time-over dialog appears after about two seconds.
     */
    private void startCountDown() {
        // Guards against stacking a second timer if the remaining time is checked again.
        if (mTimerRunning){
            return;
        }
        mTimerRunning = true;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mSurplusTime--;
                if (mSurplusTime < 1) {
                    // The timer thread cannot show a dialog itself, so it posts to the main-thread
                    // handler and then stops the timer.
                    HandlerUtils.post(mHandler, new Runnable() {
                        @Override
                        public void run() {
                            showAdultTimeOverDlg();
                        }
                    });
                    cancelCountDown();
                }
            }
        }, 0, SECOND);
    }

}
