package com.music.multimedia.mediacontrol;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the system's media session service, a host piece that Robolectric lacks (there a
 * session's binders are null proxies). Put behind the MediaSessionManager, it gives each new
 * MediaSession an ISession that records what the session publishes, and a token whose
 * ISessionController hands a controller's commands to the session's callback stub by name: play to
 * onPlay, playFromSearch to onPlayFromSearch, and so on, with this process's pid and uid.
 */
public class MediaSessionHost {
    public PlaybackState playbackState;
    public MediaMetadata metadata;
    public Bundle extras;

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /**
     * Becomes the service behind the context's MediaSessionManager, for the sessions created after.
     */
    public static MediaSessionHost install(Context context) {
        MediaSessionHost host = new MediaSessionHost();
        ReflectionHelpers.setField(context.getSystemService(MediaSessionManager.class), "mService",
                proxy(ISessionManager.class, (method, args) -> method.getName().equals("createSession")
                        ? host.createSession((ISessionCallback) args[1]) : null));
        return host;
    }

    private ISession createSession(ISessionCallback callback) {
        ISessionController controller = proxy(ISessionController.class, (method, args) -> route(callback, method, args));
        return proxy(ISession.class, (method, args) -> {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setPlaybackState":
                    playbackState = (PlaybackState) args[0];
                    break;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    break;
                case "setExtras":
                    extras = (Bundle) args[0];
                    break;
            }
            return null;
        });
    }

    private static Object route(ISessionCallback callback, Method command, Object[] args) throws Exception {
        String name = "on" + Character.toUpperCase(command.getName().charAt(0)) + command.getName().substring(1);
        for (Method method : ISessionCallback.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length + 2) {
                Object[] callArgs = new Object[args.length + 2];
                callArgs[0] = args[0];
                callArgs[1] = Process.myPid();
                callArgs[2] = Process.myUid();
                System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                method.invoke(callback, callArgs);
            }
        }
        return null;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getName().equals("asBinder")) {
                return binder;
            }
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(binder, args);
            }
            return handler.handle(method, args == null ? new Object[0] : args);
        }));
    }
}
