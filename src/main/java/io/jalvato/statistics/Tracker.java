/*
 * Builds event requests and delivers them to the server. send and call drop events whose canBeSent
 * is false; the rest go to a background thread that waits for device info, runs the event's
 * pre-send hook and builds the request in makeEventRequest. send passes the request to the
 * RequestQueue, at once for important events and queued otherwise, while call posts it
 * asynchronously and hands the response's resource object to a callback. User and location
 * parameters set through the setters are attached to every request built after they are set.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import io.jalvato.JalvaTo;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.networking.Param;
import io.jalvato.internal.networking.RequestQueue;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.Event;
import io.jalvato.statistics.page.PageTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이벤트들을 서버로 전송하는 트래커 클래스
 */
public class Tracker {

    private RequestQueue queue;

    /**
     * 페이지 트래커
     */
    public PageTracker pageTracker;

    /**
     * Starts off, so every request reports limitAppTracking as true until page tracking is
     * enabled.
     */
    private boolean pageTrackingEnabled = false;

    /**
     * Null until setLocationData is first called; once set, it is added to the device parameters
     * of every later request.
     */
    private Param locationInfo;

    /**
     * Created lazily by either user setter, so the email and the ID collect in one Param and are
     * sent together once both are set.
     */
    private Param userInfo;

    /**
     * 트래커 인스턴스를 생성
     * @param context ApplicationContext
     */
    public Tracker(Context context) {
        queue = new RequestQueue(context);
        // The page tracker gets this tracker, and makeEventRequest reads its previous state and
        // current page data for every event.
        pageTracker = new PageTracker(context, this);
    }

    /**
     * 페이지 트래킹 기능 on/off
     * @param pageTrackingEnabled (boolean)
     */
    public void setPageTrackingEnabled(boolean pageTrackingEnabled) {
        this.pageTrackingEnabled = pageTrackingEnabled;
    }

    /**
     * 페이지 트래킹 기능 동작 여부 확인
     * @return (boolean)
     */
    public boolean isPageTrackingEnabled() {
        return pageTrackingEnabled;
    }

    /**
     * 사용자 이메일 설정
     * @param userEmail 이메일 주소 (String)
     */
    public void setUserEmail(String userEmail) {
        if(userInfo == null) {
            userInfo = new Param();
        }
        userInfo.put("externalUserEmail", userEmail);
    }

    /**
     * 사용자 식별자 설정
     * @param userId 아이디 (String)
     */
    public void setUserId(String userId) {
        if(userInfo == null) {
            userInfo = new Param();
        }
        userInfo.put("externalUserID", userId);
    }


    /**
     * 위치정보 설정
     * @param location 위치정보 (Location)
     */
    public void setLocationData(Location location) {
        // Replaces any earlier location rather than merging with it, and a null location throws
        // NullPointerException.
        locationInfo = new Param()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed())
        ;
    }

    /**
     * 이벤트 로깅 및 서버전송
     * @param event (Event)
     */
    public void send(final Event event) {
        if (!event.canBeSent()) {
            return;
        }

        // 앱의 정보 등 이벤트 전송에 필요한 추가정보를 백그라운드에서 계산 또는 반입
        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                // Waits, bounded by 4500, for JalvaTo's InitializerTask to mark
                // DEVICE_INFO_FETCHED, so that DeviceInfo.getInstance in makeEventRequest sees the
                // fetched data.
                StateContainer.waitFor(StateContainer.State.DEVICE_INFO_FETCHED, 4500);

                event.onBeforeSendingEvent();

                ABRequest request = makeEventRequest(event);

                // Important events skip the queue and are sent at once; all others wait in the
                // queue.
                if (event.isImportant()) {
                    queue.sendNow(request);
                }
                else {
                    queue.enqueue(request);
                }
            }
        });
    }

    public void onNewIntent(Intent intent) {
        // Only VIEW intents that carry data become deep link launch events; any other intent is
        // ignored.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) {
                send(new DeepLinkLaunchEvent(intent.getDataString()));
            }
        }
    }

    /**
     * 콜백이 있는 이벤트
     * @param event
     * @param callback
     */
    public void call(final Event event, final EventCallback callback) {
        if (!event.canBeSent()) {
            return;
        }

        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                StateContainer.waitFor(StateContainer.State.DEVICE_INFO_FETCHED, 4500);

                event.onBeforeSendingEvent();

                ABRequest request = makeEventRequest(event);
                // The callback runs only on a successful response whose body parses; failures and
                // parse errors are only logged, and the callback never runs for them.
                request.callAsync(new ABRequest.Callback() {
                    @Override
                    public void done(ABRequest request, ABResponse response) {
                        if (response.isFailed()) {
                            Logger.e("Failed to send event.");
                        }
                        else {
                            try {
                                JSONObject jsonBody = new JSONObject(response.body);
                                // A body without a resource object throws JSONException, which is
                                // logged below.
                                callback.done(jsonBody.getJSONObject("resource"));
                            }
                            catch (JSONException e) {
                                Logger.e("Failed to parse JSON.", e);
                            }
                            catch (Throwable e) {
                                // Also catches anything the callback itself throws, since done is
                                // declared to throw Exception.
                                Logger.wtf("An error occurred while processing event result.", e);
                            }
                        }
                    }
                });
            }
        });
    }

    private ABRequest makeEventRequest(Event event) {
        Logger.v("Event occurred : %s (%d)", event.getClass().getSimpleName(), event.getCategory());

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        /*
         * Set request parameters
         */
        Param eventParam = new Param();
        // The timestamp is taken here on the background thread, after the device info wait, not at
        // the moment send was called.
        eventParam.put("eventTimestamp", System.currentTimeMillis())
                .put("sdkVersion", "M_A_v1.0.0-beta1")
                .put("app", getApplicationData(deviceInfo))
        ;

        // Upload device info
        Param deviceParam = deviceInfo.serialize();
        // The flag is inverted: with page tracking disabled, the device reports limited app
        // tracking.
        deviceParam.put("limitAppTracking", !isPageTrackingEnabled());

        // Upload location if available
        if (locationInfo != null) {
            deviceParam.put("location", locationInfo);
        }

        eventParam.put("device", deviceParam);

        if(userInfo != null) {
            eventParam.put("user", userInfo);
        }

        // 이벤트 고유 데이터를 가져옴
        Param eventData = event.getEventData(this);
        // Every event carries the page tracker's previous state and current page, whatever its
        // type.
        eventData.put("exActiveStatus", pageTracker.getPreviousState());
        eventData.put("page", pageTracker.getCurrentPageData());
        eventParam.put("eventData", eventData);

        // For example, appId myapp and category 3 give /api/v2/apps/myapp/events/mobile-app/3;
        // appId is read from JalvaTo's static field when the request is built.
        String endpointUrl = "/api/v2/apps/" + JalvaTo.appId + "/events/mobile-app/" + event.getCategory();

        return new ABRequest("POST", endpointUrl).setParameter(eventParam);
    }

    private Param getApplicationData(DeviceInfo deviceInfo) {
        /*
         * Set application data
         */
        Param appParam = new Param();
        appParam.put("version", deviceInfo.appVersion)
                .put("versionCode", deviceInfo.appVersionCode)
                .put("packageName", deviceInfo.packageName)
        ;

        return appParam;
    }

    /**
     * 콜백이 필요한 이벤트를 처리하는 콜백
     */
    public interface EventCallback {
        /**
         * 콜백
         * @param response 서버가 반환한 JSONObject response
         */
        void done(JSONObject response) throws Exception;
    }
}
