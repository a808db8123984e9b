package unnamed;

import java.util.Vector;

public class SoundManager extends Thread {

    // used for scaling the volume to the device's volume levels
    private static int maxVolume = Platform.getMaxVolume();

    private static final SoundManager instance = new MidpSoundPlayer();
    private Vector queue = new Vector();

    public int volume = maxVolume;

    public boolean xWavSupported = false;
    public int currentSoundId = -1;
    public int loopCount = 1;

    // 1: ignore a play request while a sound is busy
    private int playMode = 0;

    public Object sound;

    // When this flag is set to false, no sound will be played.
    private boolean soundEnabled = true;

    public static final SoundManager getInstance() {
        return instance;
    }

    public void setPlayMode(int mode) {
        this.playMode = mode;
    }

    /* Set the number of times to play the sound. To play indefinitely, use -1 */
    public void setLoopCount(int count) {
        if (Config.isDebug() && count < 1 && count != -1) {
            Display.log("SDKSound::setCurrentLoop::count: " + count + " will result in undefined behavior", 4);
        }

        loopCount = count;
    }

    /* Set the sound volume. 0 is complete silence; 100 is maximum volume */
    public void setVolume(int level) {
        // Integer scaling loses precision: with maxVolume 10, setVolume(55) stores 5 and getVolume
        // returns 50. maxVolume must not be 0, or getVolume divides by zero.
        volume = (maxVolume * level) / 100;
    }

    /* Get the volume of the sound. 0 is complete silence; 100 is maximum volume */
    public int getVolume() {
        return volume * 100 / maxVolume;
    }
    
    public void loadSound(int resourceId) {
        if (Config.isDebug()){
            Display.log("SDKSound Loading the sound with the resource Id :" + resourceId, 1);
        }

        // Check with the loaded sound if we already have this loaded
        if (currentSoundId == resourceId) {
            if (Config.isDebug()) {
                Display.log("SDKSound Sound ID :" + resourceId + "is already loaded(the request is ignored)", 1);
            }
            return;
        }

        byte[] buffer = loadResource(resourceId);
        if (Config.isDebug() && buffer == null) {
            Display.log("SDKSound::loadSound::loadResource() returned null for sound " + resourceId, 4);
        }

        // Create Sound object from the sound data.
        sound = createSound(buffer);
    }

    /* Queues the specified sound for playback.
     * @param soundId
     *            The sound id to be played.
     */
    public final void playSound(int soundId){
        synchronized(queue) {
            // In play mode 1 a request is dropped while a sound is busy or another request is
            // waiting. startPlayback checks busy again, because the state can change before the
            // request runs.
            if (playMode == 1 && (isBusy() || !queue.isEmpty())) {
                return;
            }

            // Entries are {0, id} for play and {1, id} for stop.
            queue.addElement(new int[] { 0, soundId });
            
            queue.notify();
        }
    }

    /* Queues a stop request for the given sound */
    public final void stopSound(int id) {
        if (Config.isDebug()){
            Display.log("SDKSound[SDKSoundManager.stopSound] stop sound ID: " + id, 1);
        }

        synchronized(queue) {
            queue.addElement(new int[] { 1, id });
            queue.notify();
        }
    }

    /* Stop playing the current sound */
    public void stopCurrent() {
        // if there's no current playing sound id
        if ( currentSoundId == -1 ) return;
        // or stop the sound
        stopSound(currentSoundId);
    }
    
    public void setSoundEnabled(boolean enable)
    {
        if (Config.isDebug()){
            Display.log("SDKSound[SDKSoundManager.setSoundEnabled] set sound enabled: " + enable, 1);
        }

        soundEnabled = enable;

        // If we are trying to disable the sound
        if (!enable)
        {
            stopCurrent();
        }
    }

    // ------------------------------------------------------------------------------

    public void setLoader(ResourceLoader2 loader) {
        this.loader = loader;
    }
    private ResourceLoader2 loader = null;

    // Vector which holds the cached resources, in the order of resourceIds.
    private Vector resourceCache = new Vector();
    // Vector which holds all the resource ids that are cached
    private Vector resourceIds = new Vector();

    private boolean initialized = false;

    /* Starts the playback thread.
     */
    public SoundManager() {
        start();
    }

    /*
     * Load resource with the specified id, using the cache when possible.
     */
    public byte[] loadResource(int id) {
        // if already have in the cache
        if (resourceIds.contains(new Integer(id))) {
            return (byte[]) resourceCache.elementAt(resourceIds.indexOf(new Integer(id)));
        } else {
            if (Config.isDebug() && loader == null){
                Display.log("SDKSound:getResource:No loader set. ***** Don't forget to do setLoader() first! *****", 4);
            }
            
            // Load
            byte[] buffer = loader.load(id);
            // Put it in cache
            resourceCache.addElement(buffer);
            // Add the resourceId in the vector
            resourceIds.addElement(new Integer(id));

            // Return loaded resource
            return buffer;
        }
    }
    
    /*
     * Subclasses create the platform sound object.
     */
    public Object createSound(byte[] buffer) {
        return null;
    }

    /**
     * Runs queued requests in order, then waits for playSound or stopSound to notify. Requests run
     * while the queue lock is held, so those calls block until the current request is done. An
     * interrupt is ignored and the loop goes on.
     */
    public void run() {
        int[] data;
        boolean running = true;
        while (running) {
            synchronized(queue) {
                while (!queue.isEmpty()) {
                    // dequeue sound info
                    data = (int[]) queue.elementAt(0);
                    if (data[0] == 0) { // play
                        startPlayback(data[1]);
                    } else { // stop
                        onStop(data[1]);
                    }
                    queue.removeElementAt(0);
                }

                // Wait until we have something else to be played in the queue again.
                try {
                    queue.wait();
                } catch(InterruptedException e){
                }
            }
        }
    }

    /**
     * The base class never reports busy, so play mode 1 has no effect unless a subclass overrides
     * this.
     */
    public boolean isBusy() {
        return false;
    }

    public void onPlayStart(int soundId) {
    }

    public void startPlayback(int soundId){
        if (Config.isDebug()) {
            Display.log("SDKSound Try to start the playback for sound :" + soundId, 1);
        }
        // check if sound is enabled.
        if (!soundEnabled) return;

            if (isBusy() && playMode == 1) {
                if (Config.isDebug()){
                   Display.log("SDKSound The request of playing sound : " + soundId + "is ignored .The sound configuration is set to IGNORE", 1);
                }
                return;
            }

            // The current sound is stopped before the new one loads; this receives -1 when nothing
            // has played yet.
            onStop(currentSoundId);

            // load sound
            loadSound(soundId);
            onPlayStart(soundId);
    }
    
    public void onStop(int soundId) {
    }

    /* Returns the last created sound object. */
    public Object getSound(int i) {
        // The argument is ignored.
        return sound;
    }

}
