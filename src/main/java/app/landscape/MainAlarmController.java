/*
 * Runs the ringing-alarm flow on the main screen. An alarm instance id comes in through an intent
 * or an AlarmInstance, and the instance is loaded into currentAlarm. The alarm screen is shown on
 * the UI thread and the prompt on the GL thread. The prompt's result snoozes or dismisses the
 * alarm by broadcasting a state-change intent. A receiver for "deskclock.ALARM_DONE" tears the
 * screen and prompt down when the alarm ends elsewhere. A non-null currentAlarm marks an alarm in
 * progress, and every ending path clears it so later callbacks do nothing. After a dismiss in wake
 * mode, a wake timer leaves wake mode once the user has been idle for the screen-off timeout.
 */
package app.landscape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import alarmclock.AlarmInstance;
import app.ambient.TestButton;
import app.reporting.Crashlytics;
import app.window2.AndroidWindow;
import bootstrap.Bootstrap;
import config.AppFlags;
import oc.AppHost;
import app.logging.Logger;
import prompt.AlarmPromptController;
import rs.core.event.EventListener;
import timer.RsTimer;
import util.DebugFlags;
import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

import java.util.concurrent.TimeUnit;

public class MainAlarmController {
    private final MainFragment host;
    private long timeoutMillis;
    private RsTimer wakeTimer;
    private TestButton alarmScreen;
    private AlarmInstance currentAlarm;
    private BroadcastReceiver alarmDoneReceiver;

    public MainAlarmController(MainFragment cardController) {
        this.host = cardController;
        this.alarmScreen = new TestButton(this.host.getActivity());
        // Reads the system screen-off timeout; -1 is the fallback when the setting is absent,
        // replaced below by one minute (60000 ms).
        this.timeoutMillis = Settings.System.getLong(getMainActivity().getContentResolver(), "screen_off_timeout", -1L);
        if (this.timeoutMillis == -1) {
            this.timeoutMillis = TimeUnit.MINUTES.toMillis(1);
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) host.getActivity();
    }

    private AndroidWindow getRenderer() {
        return this.host.getWindowController();
    }

    /**
     * Loads the alarm instance, shows the alarm screen and attaches the alarm prompt on the GL thread.
     * Silently returns if the alarm instance can not be loaded.
     */
    private void handleAlarmStart2(long alarmInstanceId) {
        // The receiver is registered before loading so an ALARM_DONE sent while the alarm starts
        // is still caught.
        this.registerReceiver();
        currentAlarm = AlarmInstance.getInstance(getMainActivity().getContentResolver(), alarmInstanceId);
        log("handleAlarmStart(), myAlarmInstance=" + currentAlarm + ", alarmInstanceId=" + alarmInstanceId);
        if (currentAlarm == null) return;

        DebugFlags.check(getRenderer().getGlThreadController(), "GL thread controller is null");

        this.getMainActivity().runOnUiThread(this::showAlarm);

        // Without a ready GL thread the alarm screen stays shown, but no prompt is attached.
        if (!getRenderer().isGlReady()) {
            Crashlytics.forwarder.report(new IllegalStateException("GL thread is not ready yet"));
            return;
        }
        getRenderer().getGlThreadController().post(this::attachAlarmPrompt);
    }

    private void showAlarm() {
        alarmScreen.show(currentAlarm);
    }

    private void attachAlarmPrompt() {
        // Runs on the GL thread, possibly after the fragment was disposed, so it bails out then.
        if (this.host.isDisposed()) return;
        AlarmPromptController alarmPromptController = getRenderer().getGlView2().getScene().getAlarmPromptController();
        alarmPromptController.event.addListener(this.promptListener);
        alarmPromptController.show();
    }

    private final EventListener promptListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            AlarmPromptController alarmPromptController = getRenderer().getGlView2().getScene().getAlarmPromptController();
            // The listener removes itself first, so each shown prompt yields exactly one result.
            // The result is read on the GL thread, and the action is handed to the UI thread.
            alarmPromptController.event.removeListener(MainAlarmController.this.promptListener);
            int result = alarmPromptController.result;
            log("onAlarmPromptFinish: result=%d", result);
            getMainActivity().runOnUiThread(()->handleResult(result));
        }

        private void handleResult(int result) {
            if (MainAlarmController.this.host.isDisposed()) return;
            // The alarm may already have ended through ALARM_DONE or pause while the prompt was
            // open; then the result is ignored, as is any result other than 1 or 2.
            if (currentAlarm == null) return;
            // 1 - snooze, 2 - dismiss
            if (result == 1) {
                snoozeAlarm("MAIN_DIALOG");
                getMainActivity().finish();
            } else if (result == 2) {
                dismissAlarm2("MAIN_DIALOG");
            }
        }
    };

    private void snoozeAlarm(String request) {
        log("snoozeAlarm: %s", request);
        Bootstrap.initialize();
        alarmScreen.stop();
        if (getMainActivity().isWakeModeOn()) {
            getMainActivity().exitWakeMode();
        }
        // The intent is built while currentAlarm still holds the instance; clearing it afterwards
        // makes later handlers treat the alarm as finished.
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_" + request, currentAlarm,
                4);
        currentAlarm = null;
        getMainActivity().sendBroadcast(intent);
    }



    private void dismissAlarm2(String request) {
        log("dismissAlarm()");
        Bootstrap.initialize();
        alarmScreen.stop();
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_" + request, currentAlarm,
                7);
        currentAlarm = null;
        getMainActivity().sendBroadcast(intent);
        if (getMainActivity().isWakeModeOn()) {
            // Wake mode is not left at once after a dismiss; the full screen-off timeout is
            // granted before the idle check.
            startWakeTimer(this.timeoutMillis);
        }
    }

    private EventListener wakeTimerListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            RsTimer timer = (RsTimer) e;
            onTimeout(timer);
        }

        private void onTimeout(RsTimer timer) {

            // A tick that arrives after stopWakeTimer cleared the field is ignored.
            if (wakeTimer == null) return;
            log("onWakeTimerTick::onEvent");
            stopWakeTimer();

            MainActivity activity = getMainActivity();
            if (!activity.isWakeModeOn()) return;
            long activityTime;
            // Time since the host's last recorded user activity. With a 60000 ms timeout, 20000 ms
            // idle restarts the timer for 40000 ms; 70000 ms idle exits wake mode.
            activityTime = System.currentTimeMillis()- host.getLastActivityTime();

            if (activityTime >= MainAlarmController.this.timeoutMillis) {
                activity.exitWakeMode();
            }
            else {
                startWakeTimer(timeoutMillis - activityTime);
            }
        }
    };

    private void startWakeTimer(long durationMs) {
        // Integer division, so 45900 ms logs as 45 sec.
        log("startWakeTimer: %d sec", durationMs / 1000);
        // Only one wake timer exists at a time; an older one is stopped and unhooked before the
        // new one starts.
        stopWakeTimer();
        wakeTimer = new RsTimer(durationMs, 1);
        wakeTimer.event.addListener(this.wakeTimerListener);
        wakeTimer.start();
    }

    private void stopWakeTimer() {
        if (wakeTimer != null) {
            log("stopWakeTimer");
            wakeTimer.stop();
            wakeTimer.event.removeListener(this.wakeTimerListener);
            wakeTimer = null;
        }
    }

    private void log(String format, Object... params) {
        Logger.log("MainAlarmController::" + String.format(format, params));
    }

    private BroadcastReceiver aux = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("deskclock.ALARM_DONE".equals(action)) {
                onAlarmDone(intent);
            }
        }
    };

    private void registerReceiver() {
        // The non-null field doubles as the registered flag, so repeated starts register only
        // once.
        if (alarmDoneReceiver != null) {
            return;
        }
        log("registerReceiver");
        alarmDoneReceiver = aux;
        FragmentActivity activity = this.host.requireActivity();
        IntentFilter intentFilter = new IntentFilter("deskclock.ALARM_DONE");
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(activity, alarmDoneReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver2() {
        // Safe to call repeatedly, because the field is null after the first unregister.
        if (alarmDoneReceiver == null) {
            return;
        }
        log("unRegisterReceiver");
        this.host.getActivity().unregisterReceiver(this.alarmDoneReceiver);
        alarmDoneReceiver = null;
    }

    private void onAlarmDone(Intent intent) {
        String reason = intent.getStringExtra("reason");
        log("onAlarmDone: %s", reason);
        // Unregistering here means further done broadcasts are ignored until the next alarm start
        // registers again.
        this.unregisterReceiver2();

        if (currentAlarm == null) {
            log("onAlarmDone: NO current alarm running!");
            return;
        }
        currentAlarm = null;

        getRenderer().getGlThreadController().post(this::finishAlarmPrompt);
        alarmScreen.stop();

        if (getMainActivity().isWakeModeOn()) {
            getMainActivity().exitWakeMode();
        }
    }

    private void finishAlarmPrompt() {
        if (this.host.isDisposed()) return;
        AlarmPromptController alarmPromptController = getRenderer().getGlView2().getScene().getAlarmPromptController();
        // The prompt may have been closed already by the user's choice, so finish is only called
        // while it is showing.
        if (alarmPromptController.isShowing()) {
            alarmPromptController.finish();
        }
    }

    public boolean isAlarmServiceActive() {
        return AlarmService.isRunning();
    }

    public void stopIfPlaying() {
        if (getMainActivity().isWakeModeOn()) {
            getMainActivity().exitWakeMode();
        }
    }

    public void pause() {
        this.stopWakeTimer();
        this.unregisterReceiver2();
        // Leaving the screen with an alarm still ringing snoozes it under the "PAUSE" request and
        // closes the prompt.
        if (currentAlarm != null) {
            snoozeAlarm("PAUSE");
            getRenderer().getGlThreadController().post(this::finishAlarmPrompt);
        }
    }

    public void dispose() {
        if (AppFlags.debug) log("dispose");
        alarmScreen.stop();
        alarmScreen.release();
        stopWakeTimer();
        unregisterReceiver2();
    }

    public void handleAlarmIntent2(Intent intent) {
        if (!AppHost.INSTANCE.isLoadTaskFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        // Intents without an "_id" extra are logged and ignored; an id whose instance cannot be
        // loaded is dropped later in handleAlarmStart2.
        if (!intent.hasExtra("_id")) {
            log("handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }

        long alarmInstanceId = intent.getLongExtra("_id", -1);
        this.handleAlarmStart2(alarmInstanceId);
    }

    public void handleAlarmInstance(AlarmInstance ai) {
        if (!AppHost.INSTANCE.isLoadTaskFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        long id = ai.id;
        this.handleAlarmStart2(id);
    }
}
