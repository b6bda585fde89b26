package io.jalvato;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.installation.Installer;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.integration.Integrator;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.RequestQueue;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.DeviceInfo;
import io.jalvato.statistics.StateContainer;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.GoalEvent;
import io.jalvato.statistics.events.LaunchEvent;
import io.jalvato.statistics.goals.SignUpGoalBuilder;
import io.jalvato.statistics.page.PageTracker;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * SDK 동작, 수동으로 이벤트를 발송하는 기능들과
 * 각종 옵션을 설정하는 기능들을 제공합니다.
 */
public class JalvaTo {

    /**
     * 개발자의 앱 토큰
     */
    public static String appToken;

    /**
     * 앱 이름
     */
    public static String appId;

    /**
     * 디버깅 모드 설정
     * true 인 경우, 디버깅 모드로 동작합니다.
     * false 인 경우 배포 모드로 동작합니다.
     */
    public static boolean isDebugMode;
    public static boolean isAppDebuggable;

    /**
     * Matches an optional minus sign followed only by digits. For example, "123" and "-7" match,
     * but "myapp" and "app1" do not.
     */
    private static final String NUMBER_FILTER = "^-?\\d+$";
    private static boolean doInstallCheck = true;
    private static boolean doReferrerTimeout = true;

    private static Tracker tracker;
    private static Session session;

    /**
     * Jalvato SDK를 초기화
     * @param context ApplicationContext
     * @param appId Jalvato 어드민 페이지에서 확인할 수 있는 appId
     * @param appToken 앱의 정보를 참조하는데 사용될 appToken, Jalvato 대시보드 페이지에서 확인 가능
     */
    public static void init(Context context, String appId, String appToken) {
        // Both null checks throw before anything is assigned, so a rejected call leaves the
        // earlier appId and appToken in place.
        if (appId == null) {
            throw new IllegalArgumentException("App Name was not given!");
        }
        if (appToken == null) {
            throw new IllegalArgumentException("User Token was not given!");
        }
        // An appId made only of digits is rejected before any static field is set. The appId
        // becomes a path segment of every event endpoint built in Tracker.
        if (appId.matches(NUMBER_FILTER)) {
            throw new IllegalArgumentException(
                    "App name must be a sub-domain name of your Jalvato App; " +
                            "Seems like you haven't been migrated from old version.\n" +
                            "Please migrate according to http://docs.sdk.example/ko/start/1-3-1.html"
            );
        }

        // Only the application context is kept, so the static tracker and background tasks never
        // hold the context object the caller passed in.
        context = context.getApplicationContext();
        JalvaTo.appId = appId;
        JalvaTo.appToken = appToken;

        // Runs before Session and Tracker are built, so isAppDebuggable is settled before any
        // event can be created.
        fetchAppDebuggable(context);

        // From here on, any Throwable is logged and not rethrown, so init only throws for the
        // argument checks above.
        try {
            Session.init(context);
            session = Session.getCurrent();

            // tracker 인스턴스 생성
            tracker = new Tracker(context);

            // AppLink 준비
            DeepLink.init(context);

            // initializing SDK with non-ui task
            JalvaToExecutor.run(new InitializerTask(context));
        } catch (Throwable ex) {
            Logger.wtf("Error occurred while initializing", ex);
        }
    }

    /**
     * Cordova SDK 가 사용할 전용 init
     * 레퍼러 타임아웃을 해제한다.
     */
    public static void initCordovaSDK(Context context, String appId, String appToken) {
        // Must be set before init, because InitializerTask reads doReferrerTimeout later on the
        // executor thread.
        doReferrerTimeout = false;
        init(context, appId, appToken);
    }

    /**
     * SDK 초기화 코드를 논 UI 스레드에서 실행시킴
     */
    static class InitializerTask implements Runnable {
        private Context context;

        public InitializerTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // DeviceInfo 인스턴스 생성, 초기화
            DeviceInfo.fetch(context);
            // Set before the install-check branch, so waiting sends are released even when install
            // checks are disabled.
            StateContainer.set(StateContainer.State.DEVICE_INFO_FETCHED);

            // After disableInstallCheck, only device info is fetched: no Installer run, no
            // LaunchEvent and no INIT_FINISHED.
            if (!doInstallCheck) {
                return;
            }

            // A first session not opened through a deep link goes to Installer. Installer gets
            // doReferrerTimeout, which is false after initCordovaSDK.
            if (session.isFirstTime()
                    && StateContainer.get() != StateContainer.State.INSTALL_WITH_DEEP_LINK) {
                /*
                 * 딥링크를 통해 설치한 것이 아닌 경우에만 referrer 받아오므로
                 * 딥링크에 의해 설치된 경우 기존처럼 before/on launching 이벤트 전송
                 */
                Installer.install(context, doReferrerTimeout);
            } else {
                // Blocks this executor thread for 5000 ms. On this branch the launch event and
                // INIT_FINISHED both come only after the wait.
                SystemClock.sleep(5000);
                tracker.send(new LaunchEvent());
                StateContainer.set(StateContainer.State.INIT_FINISHED);
            }
        }
    }

    /**
     * 트래커를 반환
     * @return 생성된 트래커 인스턴스
     */
    public static Tracker getTracker() {
        return tracker;
    }

    /**
     * 페이지 트래커를 반환
     * @return 생성된 페이지 트래커 인스턴스
     */
    public static PageTracker getPageTracker() {
        return tracker.pageTracker;
    }

    /**
     * Integration을 활성화
     */
    public static void turnOnIntegration(Integrator integrator) {
        IntegrationManager.registerIntegration(integrator);
    }

    /**
     * 딥링크 이벤트를 트래킹
     * @param deepLink 딥링크 값 (String)
     */
    public static void deepLinkClicked(String deepLink) {
        tracker.send(new DeepLinkLaunchEvent(deepLink));
    }

    /**
     * 회원가입 이벤트를 트래킹
     * @param userId 회원가입한 사용자의 식별자
     */
    public static void userSignup(String userId) {
        GoalEvent goalEvent = new SignUpGoalBuilder().setUserId(userId).build();
        tracker.send(goalEvent);
    }

    /**
     * 로그인 이벤트를 트래킹
     * @param userId 로그인한 사용자의 식별자
     */
    public static void userSignin(String userId) {
        GoalEvent goalEvent = new GoalEvent("signIn").setCustomAttribute("userId", userId);
        tracker.send(goalEvent);
    }

    /**
     * 일반적인 목표 이벤트를 트래킹
     * @param label 목표의 레이블
     */
    public static void goal(String label) {
        // The label is also used as the category.
        goal(label, label, null);
    }

    /**
     * 일반적인 목표 이벤트를 트래킹
     * @param label 목표의 레이블
     * @param category 목표의 카테고리
     */
    public static void goal(String label, String category) {
        goal(label, category, null);
    }

    /**
     * 일반적인 목표 이벤트를 트래킹
     * @param label 목표의 레이블
     * @param category 목표의 카테고리
     * @param key 이벤트에 첨부될 키/벨류 페어의 키로 사용될 값
     */
    public static void goal(String label, String category, String key) {
        // The key argument is stored under the attribute name "key". It is null when reached
        // through the shorter overloads.
        tracker.send(new GoalEvent(category).setLabel(label).setCustomAttribute("key", key));
    }

    /**
     * 디버깅 모드를 on/off
     * @param debugMode (boolean)
     */
    public static void setDebugMode(boolean debugMode) {
        JalvaTo.isDebugMode = debugMode;
    }

    /**
     * 요청 큐의 동작모드를 설정.
     * @param mode Ensured mode?
     */
    public static void setEnsureRequestMode(boolean mode) {
        // A static flag on RequestQueue, so it applies to every queue, including one already
        // built.
        RequestQueue.ensureRequestMode = mode;
    }

    /**
     * 딥링크/레퍼러 등록 허가시 앱이 설치되었는지 판단하는 절차를 실행하지 않도록 설정
     */
    static void disableInstallCheck() {
        doInstallCheck = false;
    }

    /**
     * Sets isAppDebuggable when a signing certificate's subject contains both "CN=Android Debug"
     * and "O=Android". With several signatures, the last one checked decides. Any failure leaves
     * it false.
     */
    private static void fetchAppDebuggable(Context context) {
        // 서명 인증서가 Android 디버그 인증서인지 확인
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for(Signature signature : signatures) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                String certString = cert.getSubjectX500Principal().toString();

                isAppDebuggable = certString.contains("CN=Android Debug") && certString.contains("O=Android");
            }
        } catch (Exception e) {
            // Never toggle debug mode because of failure;
            isAppDebuggable = false;
        }
    }
}
