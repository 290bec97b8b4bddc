package unnamed;

import com.music.multimedia.MainActivity;

public class cv {
    /**
     * True for an item stored on the device, which plays without streaming.
     */
    public static boolean isModeOffline(bu video) {
        return video.isOffline();
    }

    public static String getStringResource(int id) {
        return MainActivity.getInstance().getString(id);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
