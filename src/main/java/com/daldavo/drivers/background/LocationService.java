/*
 * Tracks a driver's position on Android and reports it over HTTP to a remote endpoint, keyed by
 * user id and an optional session id. Starting registers one listener with the GPS and network
 * providers, seeds the latest fix from their last known locations, and posts a main-looper tick
 * every 10 s. Each tick hands the newest fix to a debounce queue that sends it 5 s later, and an
 * immediate request cancels that wait and sends at once. Each send is a PUT on its own background
 * thread that reports through the optional callback and, when a session id was sent, checks the id
 * echoed back. A sentinel or different id posts a stop back to the main looper, so start must
 * precede sends and stop ends the ticks, the listener and any pending debounced send.
 */
package com.daldavo.drivers.background;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LocationService for tracking driver location and sending updates to the API
 * Manages GPS location updates and sends them to the remote server
 */
public class LocationService {
    
    private static final String TAG = "LocationService";
    /**
     * Gap between periodic ticks. Because it is longer than DEBOUNCE_MS, a tick's debounced send
     * normally fires before the next tick can replace it: a tick at 0 ms sends at 5000 ms, and the
     * tick at 10000 ms sends at 15000 ms.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 10000; // 10 seconds
    /**
     * Delay between a non-immediate enqueue and the actual network send; a newer enqueue within
     * this window replaces the queued coordinates and restarts the delay.
     */
    private static final long DEBOUNCE_MS = 5000; // 5000ms debounce
    private static final String API_URL = "https://api.fleet-tracker.example/updateDriverLocation";
    private static final String STOP_LOCATION_API_URL = "https://api.fleet-tracker.example/willStopDriverLocation";
    /**
     * Minimum time in milliseconds passed to both provider requests; fixes can therefore arrive
     * more often than the 10 s send tick, and only the newest is kept.
     */
    private static final int LOCATION_PROVIDER_INTERVAL = 5000;
    /**
     * Minimum movement passed to both provider requests, so a stationary device may produce no new
     * fixes and the tick keeps resending the stored one.
     */
    private static final float LOCATION_PROVIDER_DISTANCE = 1.0f; // 1 meter

    private Context context;
    private LocationManager locationManager;
    /**
     * Bound to the main looper in the constructor, so the periodic tick runs on the main thread
     * whichever thread built the service, and stop removes it from the same queue.
     */
    private Handler locationHandler;
    /**
     * Set by startPeriodicLocationUpdates; stop uses it to remove the pending tick.
     */
    private Runnable locationUpdateRunnable;
    
    /**
     * Guards start against a second run and stop against a run that never started; it is set true
     * only after both provider requests and the first tick post succeed.
     */
    private boolean isTracking = false;
    private String currentUserId;
    /**
     * Copied into every non-immediate and immediate enqueue through the four-argument overload, so
     * a change takes effect at the next enqueue, not on an already queued send.
     */
    private String currentSessionId;
    
    // Location data
    private Location lastKnownLocation;
    /**
     * Fallback for ticks and immediate sends when no current fix is held; cleared by stop together
     * with lastKnownLocation.
     */
    private Location lastSentLocation; // Last location that was successfully sent
    
    // Debounce mechanism
    private final Object debounceLock = new Object();
    /**
     * Boxed so null means nothing is queued; the delayed runnable tests these for null before
     * sending.
     */
    private Double queuedLatitude = null;
    private Double queuedLongitude = null;
    private String queuedUserId = null;
    private String queuedSessionId = null;
    /**
     * Created lazily on the first enqueue and bound to the main looper, so debounced sends are
     * dispatched from the main thread.
     */
    private Handler debounceHandler = null;
    /**
     * Non-null only while a delayed send is scheduled and has neither run nor been cancelled; the
     * runnable clears it under the lock when it fires.
     */
    private Runnable debounceRunnable = null;
    
    // Callback interface for location updates
    public interface LocationUpdateCallback {
        /**
         * Called from the location listener for each fix and once from fetchLastKnownLocation with
         * the seeded fix.
         */
        void onLocationUpdated(Location location);
        /**
         * Invoked on the send's background executor thread, not the main thread, so
         * implementations must switch threads before touching UI.
         */
        void onLocationUpdateSent(boolean success, String response);
        /**
         * Can be called from the caller's thread, the main looper or a background executor thread,
         * depending on which step failed.
         */
        void onLocationError(String error);
    }
    
    /**
     * Optional; every use below checks it for null first.
     */
    private LocationUpdateCallback callback;
    
    /**
     * Test method to verify LocationService is loaded and accessible
     */
    public static void testLog() {
        // Writes one line at each of debug, warning and error level and has no effect on tracking
        // state.
        Log.d(TAG, "LocationService static test log - class is accessible!");
        Log.w(TAG, "LocationService WARNING test log");
        Log.e(TAG, "LocationService ERROR test log");
    }
    
    /**
     * Constructor
     */
    public LocationService(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Also used to schedule the self-reposting tick; a handler on the main looper needs no
        // looper on the constructing thread.
        this.locationHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Constructor with callback
     */
    public LocationService(Context context, LocationUpdateCallback callback) {
        this(context);
        // Delegates to the one-argument constructor first so the location manager and handler
        // exist before the callback is stored.
        this.callback = callback;
    }
    
    /**
     * Check if location permissions are granted
     */
    public boolean hasLocationPermissions() {
        // Either fine or coarse permission is enough; the result is true when at least one is
        // granted.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
               ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Start location tracking without session ID
     */
    public boolean startLocationTracking(String userId) {
        // Starts with a null session id, so sends carry no session parameter and no response
        // validation runs.
        return startLocationTracking(userId, null);
    }

    /**
     * Start location tracking for a specific user with optional session ID
     */
    public boolean startLocationTracking(String userId, String sessionId) {
        // A second start while running changes nothing, including the stored user and session;
        // callers must stop before restarting with other ids.
        if (isTracking) {
            Log.w(TAG, "Location tracking is already running");
            return false;
        }

        // Rejects null and empty ids before any provider work, so tracking never runs without a
        // user to send for.
        if (userId == null || userId.isEmpty()) {
            Log.e(TAG, "User ID is required for location tracking");
            if (callback != null) {
                callback.onLocationError("User ID is required");
            }
            return false;
        }

        // Checked before registering listeners, because requestLocationUpdates would otherwise
        // throw SecurityException.
        if (!hasLocationPermissions()) {
            Log.w(TAG, "Location permissions not granted");
            if (callback != null) {
                callback.onLocationError("Location permissions not granted");
            }
            return false;
        }

        this.currentUserId = userId;
        this.currentSessionId = sessionId;

        // Check sessionId - if it's "not-provided" or "offline", kill LocationService and call stop API
        if (sessionId != null && (sessionId.equals("not-provided") || sessionId.equals("offline"))) {
            // The sentinel session ids "not-provided" and "offline" make start notify the server
            // through the stop endpoint and return false without registering any listener.
            Log.w(TAG, "SessionId is '" + sessionId + "' - killing LocationService and calling willStopDriverLocation API");

            // Call willStopDriverLocation API
            if (userId != null && !userId.isEmpty()) {
                // The stop call runs on its own background thread and only logs its outcome, so
                // this method returns before the server answers.
                callWillStopDriverLocationAPI(userId);
            } else {
                Log.w(TAG, "Cannot call willStopDriverLocation API - userId is null or empty");
            }

            // Stop location tracking (this will kill LocationService)
            stopLocationTracking();

            // Notify callback of service termination
            if (callback != null) {
                callback.onLocationError("LocationService stopped due to invalid sessionId: " + sessionId);
            }

            // Returns false here just as on the error paths, so callers cannot tell a sentinel
            // rejection from a failure except through the callback message.
            return false; // Don't start tracking
        }

        try {
            // Request location updates from GPS and Network providers
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // This overload delivers fixes on the calling thread's Looper, so start must run
                // on a thread that has one, normally the main thread; otherwise the framework
                // throws and the generic catch below reports it.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LOCATION_PROVIDER_INTERVAL, // Update interval in milliseconds
                    LOCATION_PROVIDER_DISTANCE, // Minimum distance in meters
                    locationListener
                );
                Log.d(TAG, "GPS location updates requested");
            }

            // The same listener serves both providers, so lastKnownLocation holds whichever fix
            // arrived last, regardless of provider or accuracy.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    LOCATION_PROVIDER_INTERVAL,
                    LOCATION_PROVIDER_DISTANCE, // Minimum distance in meters
                    locationListener
                );
                Log.d(TAG, "Network location updates requested");
            }

            // Get the last known location immediately from either provider
            fetchLastKnownLocation();

            // Start periodic location sending
            startPeriodicLocationUpdates();

            // When start runs on the main thread, the tick posted just above cannot run before
            // this line, so its isTracking check already sees true.
            isTracking = true;
            Log.d(TAG, "Location tracking started for user: " + userId);
            return true;

        } catch (SecurityException e) {
            Log.e(TAG, "Security exception when requesting location updates", e);
            if (callback != null) {
                callback.onLocationError("Security exception: " + e.getMessage());
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error starting location tracking", e);
            if (callback != null) {
                callback.onLocationError("Error starting location tracking: " + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * Stop location tracking
     */
    public void stopLocationTracking() {
        // Makes stop safe to call twice; the second call only logs.
        if (!isTracking) {
            Log.w(TAG, "Location tracking is not running");
            return;
        }
        
        try {
            // Remove location updates
            if (locationManager != null && hasLocationPermissions()) {
                locationManager.removeUpdates(locationListener);
                Log.d(TAG, "Location updates stopped");
            }
            
            // Stop periodic updates
            if (locationHandler != null && locationUpdateRunnable != null) {
                // Removes a tick that is still waiting; a tick already running sees isTracking
                // false below and does not repost.
                locationHandler.removeCallbacks(locationUpdateRunnable);
                Log.d(TAG, "Periodic location updates stopped");
            }

            // Drop a debounced send that a tick queued, so nothing is sent after the stop
            synchronized (debounceLock) {
                // The handler is non-null whenever the runnable is, because both are set inside
                // enqueueLocationSend under this lock.
                if (debounceRunnable != null) {
                    debounceHandler.removeCallbacks(debounceRunnable);
                    debounceRunnable = null;
                }
            }
            
            // Clearing both locations means a later start can send only what
            // fetchLastKnownLocation seeds or what the listener delivers afterwards.
            isTracking = false;
            currentUserId = null;
            currentSessionId = null;
            lastKnownLocation = null;
            lastSentLocation = null;
            
            Log.d(TAG, "Location tracking stopped");
            
        } catch (Exception e) {
            Log.e(TAG, "Error stopping location tracking", e);
            if (callback != null) {
                // A failure here can leave isTracking true, since the reset lines above run only
                // after every removal succeeds.
                callback.onLocationError("Error stopping location tracking: " + e.getMessage());
            }
        }
    }
    
    /**
     * Fetch the last known location from available providers
     */
    private void fetchLastKnownLocation() {
        // Without permission no seed location is fetched and the first tick finds nothing to send
        // until a fix arrives.
        if (!hasLocationPermissions()) {
            return;
        }

        try {
            Location gpsLocation = null;
            Location networkLocation = null;

            // Get location from GPS provider
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Last known fixes may be old; this method only compares their timestamps and
                // ignores their age and accuracy.
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // Get location from Network provider
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // Choose the most recent location
            Location bestLocation = null;
            // Picks by fix time; on a tie the network fix wins, for example GPS at 1000 ms and
            // network at 1000 ms yields the network fix.
            if (gpsLocation != null && networkLocation != null) {
                // Both locations available, choose the more recent one
                bestLocation = gpsLocation.getTime() > networkLocation.getTime() ? gpsLocation : networkLocation;
            } else if (gpsLocation != null) {
                bestLocation = gpsLocation;
            } else if (networkLocation != null) {
                bestLocation = networkLocation;
            }

            if (bestLocation != null) {
                lastKnownLocation = bestLocation;
                // Seeds both fields so the first tick, which runs right after this, already has a
                // location to queue.
                lastSentLocation = bestLocation; // Register the initial location as last sent
                Log.d(TAG, "Last known location: " + bestLocation.getLatitude() + ", " + bestLocation.getLongitude());

                // Notify callback of initial location
                if (callback != null) {
                    // Runs synchronously inside start, so the callback sees the seed fix before
                    // start returns.
                    callback.onLocationUpdated(bestLocation);
                }
            }

        } catch (SecurityException e) {
            // Only SecurityException is caught here; any other provider error propagates to
            // start's generic catch.
            Log.e(TAG, "Security exception when getting last known location", e);
        }
    }
    
    /**
     * Start periodic location updates to the API
     */
    private void startPeriodicLocationUpdates() {
        // Self-reposting tick: each run queues the best available location and, while tracking,
        // schedules the next run LOCATION_UPDATE_INTERVAL later on the main looper.
        locationUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Both conditions are checked because a tick can still be running on the main
                // looper after stop has cleared the user id.
                if (currentUserId != null && isTracking) {
                    Location locationToSend = null;

                    // Use current location if available, otherwise use last sent location
                    if (lastKnownLocation != null) {
                        locationToSend = lastKnownLocation;
                        // Marks the fix as sent when it is queued, before the debounced send or
                        // its response happens.
                        lastSentLocation = lastKnownLocation; // Update last sent location
                    } else if (lastSentLocation != null) {
                        locationToSend = lastSentLocation;
                        Log.d(TAG, "No new location available, resending last sent location");
                    }

                    if (locationToSend != null) {
                        // Non-immediate, so the actual PUT happens DEBOUNCE_MS later and any newer
                        // enqueue in that window replaces these coordinates.
                        enqueueLocationSend(
                            locationToSend.getLatitude(),
                            locationToSend.getLongitude(),
                            currentUserId,
                            false
                        );
                        Log.d(TAG, "Sending location update: " + locationToSend.getLatitude() + ", " + locationToSend.getLongitude());
                    } else {
                        Log.w(TAG, "Skipping location update - no location available (neither current nor last sent)");
                    }
                } else {
                    Log.w(TAG, "Skipping location update - UserId: " + (currentUserId != null) + ", Tracking: " + isTracking);
                }

                // Schedule the next update
                if (isTracking) {
                    // The repost is skipped once tracking stops, which together with
                    // removeCallbacks in stop ends the loop.
                    locationHandler.postDelayed(this, LOCATION_UPDATE_INTERVAL);
                }
            }
        };

        // Start the first update immediately
        locationHandler.post(locationUpdateRunnable);
        // 10000 / 1000 gives the 10 logged here, in whole seconds.
        Log.d(TAG, "Started periodic location updates every " + (LOCATION_UPDATE_INTERVAL / 1000) + " seconds");
    }
    
    /**
     * Send location update to the API
     */
    private void sendLocationUpdate(double latitude, double longitude, String userId) {
        // Sends with no session id, which also skips response validation.
        sendLocationUpdate(latitude, longitude, userId, null);
    }

    /**
     * Send location update to the API with optional session ID
     */
    private void sendLocationUpdate(double latitude, double longitude, String userId, String sessionId) {
        // Execute network operation on background thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Each send creates its own single-thread executor; the task runs on that thread and
        // shutdown after submission lets the thread end once the task completes.
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Validate userId before making the request
                if (userId == null || userId.isEmpty()) {
                    // Checked again on the background thread because this method can be reached
                    // with any id, and it reports through onLocationError rather than
                    // onLocationUpdateSent.
                    Log.w(TAG, "Cannot send location update - userId is null or empty");
                    if (callback != null) {
                        callback.onLocationError("Cannot send location update - userId is null or empty");
                    }
                    return;
                }

                // Construct URL with query parameters
                String urlString = API_URL + "?latitude=" + latitude + "&longitude=" + longitude + "&userId=" + URLEncoder.encode(userId, StandardCharsets.UTF_8.toString());

                // Add sessionId if provided
                if (sessionId != null && !sessionId.isEmpty()) {
                    // The session parameter is added only when non-empty, and only then is the
                    // response validated below.
                    urlString += "&sessionId=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8.toString());
                }

                // Coordinates are appended with Double's string form, for example 40.5 and -3.25
                // give latitude=40.5&longitude=-3.25; very small magnitudes appear in exponent
                // form such as 1.0E-4.
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // PUT with all data in the query string; nothing is written to the request body
                // even though a JSON content type is set.
                connection.setRequestMethod("PUT");
                // A timeout on connect or read throws an IOException subclass and lands in the
                // catch below, which reports an error and no result.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("User-Agent", "FleetTrackerDrivers/1.0");
                
                // Sends the request and blocks this background thread until the status line
                // arrives or a timeout fires.
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Location update HTTP response: " + responseCode + " for user: " + userId + (sessionId != null ? " (Session: " + sessionId + ")" : "") + " (Lat: " + latitude + ", Lng: " + longitude + ")");
                
                // Read response body - read from appropriate stream based on response code
                StringBuilder responseBody = new StringBuilder();
                // Lines are concatenated without separators, so a multi-line body becomes one
                // string; the reader uses the platform default charset.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(bodyStream(connection, responseCode)))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBody.append(line);
                    }
                }
                
                // Any status from 200 to 299 counts as success; redirects and errors report false
                // with the error body as the response text.
                boolean success = responseCode >= 200 && responseCode < 300;
                String responseText = responseBody.toString();
                
                if (success) {
                    Log.d(TAG, "Location update successful: " + responseText);
                    // Validate the response for sessionId verification
                    if (sessionId != null && !sessionId.isEmpty()) {
                        // Validation runs on this background thread, and any stop it decides on is
                        // posted to the main looper.
                        validateSessionId(responseText, sessionId);
                    }
                } else {
                    Log.w(TAG, "Location update failed with response code: " + responseCode + ", body: " + responseText);
                }
                
                if (callback != null) {
                    // Fires on this executor thread for both success and HTTP failure, carrying
                    // the raw body.
                    callback.onLocationUpdateSent(success, responseText);
                }
                
            } catch (IOException e) {
                Log.e(TAG, "Error sending location update", e);
                if (callback != null) {
                    callback.onLocationError("Error sending location update: " + e.getMessage());
                }
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early return for a missing user id, when
                    // the connection is still null.
                    connection.disconnect();
                }
            }
        });
        
        // Shut down the executor once the task finishes
        executor.shutdown();
    }
    
    /**
     * The body of a 2xx response, else the error body. An error status without a body has no error
     * stream; it reads as an empty body.
     */
    private static InputStream bodyStream(HttpURLConnection connection, int responseCode) throws IOException {
        // Chooses the stream by the same 200–299 range used for success, so the body read always
        // matches the status class.
        InputStream body = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream returns null when the server sent no error body; an empty stream lets the
        // caller read zero lines instead of failing.
        return body != null ? body : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Validate sessionId from response - kill LocationService if mismatch detected
     */
    private void validateSessionId(String responseBody, String expectedSessionId) {
        // Never throws; any parsing problem lands in the catch at the end and leaves tracking
        // running.
        try {
            Log.d(TAG, "Validating sessionId. Sent: " + expectedSessionId + ", Response: " + responseBody);
            
            // Only try to extract a sessionId when the response mentions it
            if (responseBody != null && responseBody.contains("sessionId")) {
                // Extract sessionId from response using regex
                Pattern sessionIdPattern = Pattern.compile("\"sessionId\"\\s*:\\s*\"([^\"]+)\"");
                // Matches a quoted value, so {"sessionId":"abc"} yields abc; an empty string ""
                // does not match here and falls to the alternative pattern.
                Matcher matcher = sessionIdPattern.matcher(responseBody);
                
                // Only the first occurrence in the body is used.
                if (matcher.find()) {
                    String receivedSessionId = matcher.group(1);
                    Log.d(TAG, "SessionId comparison - Sent: '" + expectedSessionId + "', Received: '" + receivedSessionId + "'");
                    
                    // Check for invalid sessionId cases
                    if (receivedSessionId.equals("not-provided") || receivedSessionId.equals("offline")) {
                        // A server reply carrying a sentinel id is treated like the sentinel on
                        // start: notify the stop endpoint and end tracking.
                        Log.w(TAG, "CRITICAL: Received invalid sessionId: " + receivedSessionId);
                        Log.w(TAG, "Killing LocationService and calling willStopDriverLocation API");

                        // Posted to the main looper because this runs on the send's background
                        // thread, while ticks and stop work with main-looper state.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Call willStopDriverLocation API
                            if (currentUserId != null && !currentUserId.isEmpty()) {
                                callWillStopDriverLocationAPI(currentUserId);
                            } else {
                                Log.w(TAG, "Cannot call willStopDriverLocation API - currentUserId is null or empty");
                            }

                            // Stop location tracking (this kills LocationService)
                            stopLocationTracking();

                            // Notify callback of service termination
                            if (callback != null) {
                                callback.onLocationError("LocationService stopped due to invalid sessionId: " + receivedSessionId);
                            }
                        });
                        // Returns so the sentinel is not also reported as a mismatch below.
                        return;
                    }
                    
                    // Any other difference from the sent id ends tracking without calling the stop
                    // endpoint.
                    if (!expectedSessionId.equals(receivedSessionId)) {
                        Log.w(TAG, "CRITICAL: SessionId mismatch detected!");
                        Log.w(TAG, "Expected sessionId: " + expectedSessionId);
                        Log.w(TAG, "Received sessionId: " + receivedSessionId);
                        Log.w(TAG, "Full response: " + responseBody);
                        Log.w(TAG, "Killing LocationService due to sessionId mismatch - possible session hijacking or expired session");
                        
                        // Kill the LocationService cycle due to sessionId mismatch
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // If tracking was already stopped by the time this runs, stop only
                            // logs and the callback is still notified.
                            stopLocationTracking();
                            
                            // Notify callback of the critical error
                            if (callback != null) {
                                callback.onLocationError("SessionId mismatch detected - location service terminated for security");
                            }
                        });
                    } else {
                        Log.d(TAG, "SessionId validation PASSED - session is valid");
                                                
                        // Log ordersCount if the response contains it
                        Pattern ordersPattern = Pattern.compile("\"ordersCount\"\\s*:\\s*(\\d+)");
                        // The count is only logged and has no effect on tracking.
                        Matcher ordersMatcher = ordersPattern.matcher(responseBody);
                        if (ordersMatcher.find()) {
                            String ordersCount = ordersMatcher.group(1);
                            Log.d(TAG, "Driver has " + ordersCount + " active orders");
                        }
                    }
                } else {
                    // Reached when the body mentions sessionId but without a quoted non-empty
                    // value.
                    Log.d(TAG, "SessionId not found in standard JSON format, checking alternative patterns");
                    
                    // Try alternative patterns
                    Pattern altPattern = Pattern.compile("\"sessionId\"\\s*:\\s*([^,}\\s]+)");
                    // Takes the raw token up to a comma, brace or whitespace, so "sessionId": 123
                    // yields 123, "sessionId": null yields null and "sessionId":"" yields "".
                    Matcher altMatcher = altPattern.matcher(responseBody);
                    if (altMatcher.find()) {
                        // Quotes are stripped, so "" becomes an empty string, which differs from
                        // any non-empty sent id and is treated as a mismatch.
                        String receivedSessionId = altMatcher.group(1).replaceAll("\"", "");
                        Log.d(TAG, "SessionId found with alternative pattern - Sent: '" + expectedSessionId + "', Received: '" + receivedSessionId + "'");
                        
                        // Check for invalid sessionId cases (alternative pattern)
                        if (receivedSessionId.equals("not-provided") || receivedSessionId.equals("offline")) {
                            // Same sentinel handling as the quoted pattern above, with the same
                            // posted stop.
                            Log.w(TAG, "CRITICAL: Received invalid sessionId (alternative pattern): " + receivedSessionId);
                            Log.w(TAG, "Killing LocationService and calling willStopDriverLocation API");

                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Call willStopDriverLocation API
                                if (currentUserId != null && !currentUserId.isEmpty()) {
                                    callWillStopDriverLocationAPI(currentUserId);
                                } else {
                                    Log.w(TAG, "Cannot call willStopDriverLocation API - currentUserId is null or empty");
                                }

                                // Stop location tracking (this kills LocationService)
                                stopLocationTracking();

                                // Notify callback of service termination
                                if (callback != null) {
                                    callback.onLocationError("LocationService stopped due to invalid sessionId: " + receivedSessionId);
                                }
                            });
                            return;
                        }
                        
                        // A token such as null or 123 that differs from the sent id stops tracking
                        // just like a quoted mismatch.
                        if (!expectedSessionId.equals(receivedSessionId)) {
                            Log.w(TAG, "CRITICAL: SessionId mismatch detected (alternative pattern)!");
                            Log.w(TAG, "Full response: " + responseBody);
                            
                            // Kill the LocationService cycle due to sessionId mismatch
                            new Handler(Looper.getMainLooper()).post(() -> {
                                stopLocationTracking();
                                
                                // Notify callback of the critical error
                                if (callback != null) {
                                    callback.onLocationError("SessionId mismatch detected - location service terminated");
                                }
                            });
                        } else {
                            // Matches only when the unquoted token equals the sent id exactly, for
                            // example a numeric id sent as 123.
                            Log.d(TAG, "SessionId validation PASSED (alternative pattern)");
                        }
                    } else {
                        // The word appears but neither pattern fits, for example sessionId inside
                        // a message string; tracking continues.
                        Log.w(TAG, "SessionId field not found in response despite 'sessionId' being present in text");
                        Log.w(TAG, "Response format may be unexpected: " + responseBody);
                        // Don't kill the service if we can't parse the response format
                        Log.d(TAG, "Assuming valid session for backward compatibility");
                    }
                }
            } else {
                // Bodies that never mention sessionId skip validation entirely.
                Log.d(TAG, "Response doesn't contain sessionId field, skipping validation (backward compatibility)");
                Log.d(TAG, "Response: " + responseBody);
            }
            
        } catch (Exception e) {
            // Catches any exception from the parsing above and keeps tracking running.
            Log.e(TAG, "Error validating sessionId: " + e.getMessage(), e);
            // Don't kill the service due to parsing error, but log it
            Log.w(TAG, "SessionId validation failed due to parsing error, continuing service");
            Log.d(TAG, "Problematic response: " + responseBody);
        }
    }
    
    /**
     * Send immediate location update (bypasses the normal interval)
     */
    public void sendImmediateLocationUpdate() {
        // Checks the user id but not isTracking, so it sends whenever an id is stored.
        if (currentUserId != null) {
            Location locationToSend = null;

            // Use current location if available, otherwise use last sent location
            if (lastKnownLocation != null) {
                locationToSend = lastKnownLocation;
                // Marks the current fix as sent before the request goes out, as the periodic tick
                // does.
                lastSentLocation = lastKnownLocation;
            } else if (lastSentLocation != null) {
                locationToSend = lastSentLocation;
                Log.d(TAG, "No new location available for immediate update, resending last sent location");
            }

            if (locationToSend != null) {
                // Immediate, so any pending debounced send is cancelled and these coordinates go
                // out at once with the current session id.
                enqueueLocationSend(
                    locationToSend.getLatitude(),
                    locationToSend.getLongitude(),
                    currentUserId,
                    true
                );
            } else {
                Log.w(TAG, "Cannot send immediate location update - no location available");
                if (callback != null) {
                    callback.onLocationError("No location available for immediate update");
                }
            }
        } else {
            Log.w(TAG, "Cannot send immediate location update - no user ID available");
            if (callback != null) {
                callback.onLocationError("No user ID available for immediate update");
            }
        }
    }

    /**
     * Enqueue a location send with debounce logic
     */
    private void enqueueLocationSend(double latitude, double longitude, String userId, boolean immediate) {
        // Reads currentSessionId at enqueue time, so the session attached is the one current when
        // the send is queued.
        enqueueLocationSend(latitude, longitude, userId, currentSessionId, immediate);
    }

    /**
     * Enqueue a location send with debounce logic and session ID
     */
    private void enqueueLocationSend(double latitude, double longitude, String userId, String sessionId, boolean immediate) {
        // Empty or null ids are reported and dropped before anything is queued or cancelled.
        if (userId == null || userId.isEmpty()) {
            Log.w(TAG, "Cannot enqueue location send - userId is null or empty");
            if (callback != null) {
                callback.onLocationError("Cannot enqueue location send - userId is null or empty");
            }
            return;
        }

        synchronized (debounceLock) {
            // Update queued values to the latest coordinates and userId
            queuedLatitude = latitude;
            queuedLongitude = longitude;
            queuedUserId = userId;
            queuedSessionId = sessionId;

            // Initialize debounce handler if needed
            if (debounceHandler == null) {
                // Created on first use from whichever thread enqueues; binding it to the main
                // looper keeps delayed sends on the main thread.
                debounceHandler = new Handler(Looper.getMainLooper());
            }

            // Both branches overwrite the queued values first, so the latest coordinates always
            // win over older queued ones.
            if (immediate) {
                // Cancel any existing debounce and send immediately
                if (debounceRunnable != null) {
                    // Cancels the pending debounced send, whose values were just overwritten
                    // above, so they are not sent twice.
                    debounceHandler.removeCallbacks(debounceRunnable);
                    debounceRunnable = null;
                }

                // Send immediately with the current queued values
                double lat = queuedLatitude;
                // Unboxing cannot fail here because these fields were assigned a moment earlier
                // under the same lock.
                double lng = queuedLongitude;
                String uid = queuedUserId;
                String sid = queuedSessionId;

                // Clear queued values
                queuedLatitude = null;
                queuedLongitude = null;
                queuedUserId = null;
                // The queue is empty afterwards; the network work starts on a new thread, so
                // holding the lock during the call does not block on the request.
                queuedSessionId = null;

                // Send the update
                sendLocationUpdate(lat, lng, uid, sid);
            } else {
                // Cancel any previous scheduled debounce and schedule a new one
                if (debounceRunnable != null) {
                    // Restarts the delay: two enqueues at 0 ms and 3000 ms produce a single send
                    // at 8000 ms with the second coordinates.
                    debounceHandler.removeCallbacks(debounceRunnable);
                }

                // Fires on the main looper after DEBOUNCE_MS, takes the latest queued values under
                // the lock, and sends outside it.
                debounceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        double lat;
                        double lng;
                        String uid;
                        String sid;
                        synchronized (debounceLock) {
                            // No queued values, clear the runnable
                            if (queuedLatitude == null || queuedLongitude == null || queuedUserId == null) {
                                // Guards a run that finds the queue already empty; it clears
                                // itself so the next enqueue schedules afresh.
                                debounceRunnable = null;
                                return;
                            }

                            // Take the latest queued values
                            lat = queuedLatitude;
                            // Copied to locals so the send below works on a fixed snapshot even if
                            // another enqueue changes the fields.
                            lng = queuedLongitude;
                            uid = queuedUserId;
                            sid = queuedSessionId;

                            // Clear queued values before sending
                            queuedLatitude = null;
                            queuedLongitude = null;
                            queuedUserId = null;
                            queuedSessionId = null;
                            // Cleared inside the lock, so an enqueue after this point schedules a
                            // new runnable instead of cancelling a finished one.
                            debounceRunnable = null;
                        }

                        // Send the debounced update
                        sendLocationUpdate(lat, lng, uid, sid);
                    }
                };

                // Schedule the debounced send
                debounceHandler.postDelayed(debounceRunnable, DEBOUNCE_MS);
            }
        }
    }
    
    /**
     * Location listener for receiving location updates
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Overwrites the held fix on every delivery from either provider; the next tick or
            // immediate send uses it.
            lastKnownLocation = location;
            Log.d(TAG, "Location updated: " + location.getLatitude() + ", " + location.getLongitude() +
                       " (Provider: " + location.getProvider() + ", Accuracy: " + location.getAccuracy() + "m)");

            // Notify callback immediately when location updates
            if (callback != null) {
                // Runs on the looper passed to requestLocationUpdates, which is the thread that
                // called start.
                callback.onLocationUpdated(location);
            }
        }
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status, enable and disable events are only logged and do not stop or restart
            // tracking.
            Log.d(TAG, "Location provider status changed: " + provider + " - " + status);
        }
        
        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "Location provider enabled: " + provider);
        }
        
        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "Location provider disabled: " + provider);
        }
    };
    
    /**
     * Getters for service state
     */
    public boolean isTracking() {
        return isTracking;
    }
    
    public String getCurrentUserId() {
        return currentUserId;
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }
    
    /**
     * Returns the held fix itself, so callers see the same object the service later sends.
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
    
    /**
     * Set the callback for location updates
     */
    public void setCallback(LocationUpdateCallback callback) {
        // Replaces the callback for later events; background sends read the field when they
        // report.
        this.callback = callback;
    }
    
    /**
     * Get the API URL being used
     */
    public static String getApiUrl() {
        // Returns only the update endpoint, not the stop endpoint.
        return API_URL;
    }

    /**
     * Call the willStopDriverLocation API (PUT request)
     */
    private void callWillStopDriverLocationAPI(String userId) {
        // Execute network operation on background thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Same one-shot executor pattern as sendLocationUpdate; the outcome is only logged and
        // never reaches the callback.
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Validate userId before making the request
                if (userId == null || userId.isEmpty()) {
                    Log.w(TAG, "Cannot call willStopDriverLocation API - userId is null or empty");
                    return;
                }

                // Construct URL with userId query parameter
                String urlString = STOP_LOCATION_API_URL + "?userId=" + URLEncoder.encode(userId, StandardCharsets.UTF_8.toString());

                // Only the user id is sent; no session id or coordinates go to the stop endpoint.
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("User-Agent", "FleetTrackerDrivers/1.0");

                int responseCode = connection.getResponseCode();
                Log.d(TAG, "willStopDriverLocation API response: " + responseCode + " for user: " + userId);

                // Read response body
                StringBuilder responseBody = new StringBuilder();
                // Reads the body with the same stream choice as the update call, so an error
                // status with no body reads as empty.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(bodyStream(connection, responseCode)))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBody.append(line);
                    }
                }

                boolean success = responseCode >= 200 && responseCode < 300;
                String responseText = responseBody.toString();

                if (success) {
                    Log.d(TAG, "willStopDriverLocation API call successful: " + responseText);
                } else {
                    Log.w(TAG, "willStopDriverLocation API call failed with response code: " + responseCode + ", body: " + responseText);
                }

            } catch (IOException e) {
                // Failures are logged only; callers that stop tracking have already moved on and
                // are not told.
                Log.e(TAG, "Error calling willStopDriverLocation API", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });

        // Shut down the executor once the task finishes
        executor.shutdown();
    }
}
