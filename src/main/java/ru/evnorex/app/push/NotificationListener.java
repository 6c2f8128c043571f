package ru.evnorex.app.push;

import com.midavel.android.AppActivity;
import com.midavel.push.BXGCMListenerService;

import ru.evnorex.app.MainActivity;

//Класс, в котором происходит обработка PUSH уведомлений

public class NotificationListener extends BXGCMListenerService  {

    /**
     * Keep the running check first: || short-circuits, so instance.isInFront() is only reached
     * when instance is non-null.
     */
    @Override
    protected boolean isNotificationAllowed() {

        //проверка - если приложение не запущено или находится в фоновом режиме - то разрешено показывать уведомления
        return !isAppRunning() || !AppActivity.instance.isInFront();
    }

    @Override
    protected boolean isAppRunning() {
        return AppActivity.instance != null;
    }

    @Override
    protected Class<MainActivity> getActivityClass() {
        return MainActivity.class;
    }
}
