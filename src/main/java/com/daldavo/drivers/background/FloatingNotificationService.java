/*
 * Shows incoming order alerts as a full-width overlay pinned just below the status bar, with a
 * looping alert sound, while running as a foreground service. Each start intent that carries a
 * notification_data JSON string adds an order to an in-memory map keyed by notifyId, records it as
 * the current order in shared preferences, restarts the sound and rebuilds the overlay from
 * scratch. An intent whose action extra is "stop" removes one order instead and may tear down the
 * sound and overlay or stop the service. The overlay, the MediaPlayer and an 80-second auto-hide
 * timer all run on the main thread and share the activeOrders map and the soundPlaying and
 * notificationCount fields. When the timer fires or View Order is tapped the service stops, and
 * onDestroy clears the orders and the whole preference file.
 */
package com.daldavo.drivers.background;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.daldavo.drivers.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FloatingNotificationService extends Service {
  private static final String TAG = "FloatingNotificationService";
  private static final String CHANNEL_ID = "floating_notifications";
  private static final int NOTIFICATION_ID = 2001;
  /**
   * Delay in milliseconds (80000 ms = 80 s) before setupAutoHide's runnable hides the overlay and
   * stops the service.
   */
  private static final int AUTO_HIDE_DELAY = 80000; // 80 seconds for floating list

  private WindowManager windowManager;
  private WindowManager.LayoutParams layoutParams;
  private LinearLayout floatingView;
  private ImageView ballIconView;
  private TextView countTextView;
  private Button stopSoundButton;
  private Button viewOrdersButton;

  private MediaPlayer mediaPlayer;
  private Handler autoHideHandler;
  private Runnable autoHideRunnable;
  /**
   * Counts alerts received, including ones that arrive without any notifyId and so are never
   * stored, so it can be larger than activeOrders.size(); it is only decremented by a successful
   * stop, clamped at zero.
   */
  private int notificationCount = 0;
  /**
   * Set true by every new alert and false only by handleStopSoundClick; each rebuild of the header
   * reads it to enable or dim the Stop Sound button, and the volume-key listener reads it to
   * decide whether to stop.
   */
  private boolean soundPlaying = false;
  
  // Store active orders data
  private Map<String, OrderInfo> activeOrders = new HashMap<>();
  
  /**
   * Snapshot of one alert's fields as parsed in onStartCommand; orderTime keeps the raw sendAt
   * string and is only formatted when a row is drawn.
   */
  private static class OrderInfo {
    String notifyId;
    String title;
    String body;
    String clientName;
    String orderTime;
    
    OrderInfo(String notifyId, String title, String body, String clientName, String orderTime) {
      this.notifyId = notifyId;
      this.title = title;
      this.body = body;
      this.clientName = clientName;
      this.orderTime = orderTime;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "FloatingNotificationService created");

    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Bound to the main looper so the auto-hide runnable, which removes the overlay, runs on the
    // thread that created the views.
    autoHideHandler = new Handler(Looper.getMainLooper());

    // On API 26+ the channel has to exist before startForeground posts a notification on it, so
    // this call must stay ahead of the next one.
    createNotificationChannel();

    // Start as foreground service
    startForeground(NOTIFICATION_ID, createForegroundNotification());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "FloatingNotificationService started");

    // Stop intents are handled first and return at once, so they never touch the sound restart or
    // the auto-hide timer that a new alert triggers.
    if (intent != null && "stop".equals(intent.getStringExtra("action"))) {
      String stopNotifyId = intent.getStringExtra("notifyId");
      Log.d(TAG, "Received stop command for notifyId: " + stopNotifyId);
      
      // Handle notification stop
      handleStopNotification(stopNotifyId);
      return START_NOT_STICKY;
    }

    if (intent != null && intent.hasExtra("notification_data")) {
      String notificationData = intent.getStringExtra("notification_data");
      String notifyId = intent.getStringExtra("notifyId");

      Log.d(TAG, "Received notification data: " + notificationData);
      Log.d(TAG, "Received notifyId: " + notifyId);

      try {
        JSONObject data = new JSONObject(notificationData);
        // Missing keys fall back to defaults: no title gives "New Order", and no clientName reuses
        // body, so {"body":"Table 4"} yields clientName "Table 4"; createOrderItem then hides the
        // duplicate details line.
        String title = data.optString("title", "New Order");
        String body = data.optString("body", "");
        String clientName = data.optString("clientName", body); // Use clientName from data
        String orderTime = data.optString("sendAt", ""); // Use sendAt for order time
        // Always prefer notifyId from intent, fallback to payload if needed
        if (notifyId == null || notifyId.isEmpty()) {
          notifyId = data.optString("notifyId", "");
          Log.d(TAG, "Parsed notifyId from payload: " + notifyId);
        }

        // Store order info if we have valid notifyId
        if (!notifyId.isEmpty()) {
          OrderInfo orderInfo = new OrderInfo(notifyId, title, body, clientName, orderTime);
          activeOrders.put(notifyId, orderInfo);
          Log.d(TAG, "Added order to active orders: " + notifyId + " - " + clientName);
          
          // Save current notification ID for deep linking
          getSharedPreferences("floating_notifications", MODE_PRIVATE)
            .edit()
            .putString("current_notify_id", notifyId)
            .putLong("notification_time", System.currentTimeMillis())
            .apply();
        }

        notificationCount++;
        soundPlaying = true;

        // Cancel any existing auto-hide timer for new notification
        if (autoHideHandler != null && autoHideRunnable != null) {
          autoHideHandler.removeCallbacks(autoHideRunnable);
          Log.d(TAG, "Cancelled existing auto-hide timer for new notification");
        }
        
        // Play notification sound
        playNotificationSound();

        // Show or update floating orders list
        showFloatingOrdersList();

      } catch (Exception e) {
        Log.e(TAG, "Error showing floating notification", e);
        stopSelf();
      }
    } else {
      Log.e(TAG, "No notification data provided");
      // A null intent, as after a restart, or an intent with neither a stop action nor data also
      // ends the service.
      stopSelf();
    }

    // START_NOT_STICKY keeps the system from recreating the service after it is killed, since the
    // in-memory orders would be lost anyway.
    return START_NOT_STICKY;
  }
  
  /**
   * Removes one order by id. A null or unknown id falls into the not-found branch, because only
   * non-empty ids are ever stored, and nothing else changes.
   */
  private void handleStopNotification(String notifyId) {
    Log.d(TAG, "Handling stop notification for notifyId: " + notifyId);
    
    try {
      // Remove from active orders
      if (activeOrders.containsKey(notifyId)) {
        OrderInfo stoppedOrder = activeOrders.get(notifyId);
        Log.d(TAG, "Found and removing active order: " + notifyId + " - " + 
              (stoppedOrder != null ? stoppedOrder.clientName : "Unknown"));
        activeOrders.remove(notifyId);
        // Clamped so repeated stops cannot drive the count negative.
        notificationCount = Math.max(0, notificationCount - 1);
        
        // Check if this is the currently displayed notification (based on saved ID)
        SharedPreferences prefs = getSharedPreferences("floating_notifications", MODE_PRIVATE);
        String currentNotifyId = prefs.getString("current_notify_id", "");
        
        // Sound and overlay are torn down only when the stopped order is the latest one, and the
        // overlay is rebuilt below if orders remain. Stopping an older order leaves the sound
        // looping and just re-renders the list.
        if (notifyId.equals(currentNotifyId)) {
          Log.d(TAG, "Stopping currently displayed notification for order: " + notifyId);
          
          // Stop notification sound immediately for currently displayed notification
          stopNotificationSound();
          
          // Hide the floating notification UI
          hideFloatingNotification();
          
          // Clear current notification data from preferences
          prefs.edit()
            .remove("current_notify_id")
            .remove("notification_time")
            .apply();
        }
        
        // If no more orders, stop the service
        if (activeOrders.isEmpty() && notificationCount <= 0) {
          Log.d(TAG, "No more active orders, stopping service");
          stopSelf();
        } else {
          Log.d(TAG, "Still have " + activeOrders.size() + " active orders");
          
          // If floating view is currently visible, update it. The current order's overlay was
          // just hidden above, so it is rebuilt for the orders that remain.
          if (floatingView != null || notifyId.equals(currentNotifyId)) {
            try {
              showFloatingOrdersList();
            } catch (Exception e) {
              Log.e(TAG, "Error updating floating notification", e);
            }
          }
        }
      } else {
        Log.d(TAG, "Stop notification notifyId (" + notifyId + ") not found in active orders");
        Log.d(TAG, "Active orders: " + activeOrders.keySet().toString());
      }
    } catch (Exception e) {
      Log.e(TAG, "Error handling stop notification", e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "FloatingNotificationService destroyed");

    // Clean up
    hideFloatingNotification();

    if (autoHideHandler != null && autoHideRunnable != null) {
      autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }
    
    notificationCount = 0;
    soundPlaying = false;
    if (activeOrders != null) {
      activeOrders.clear();
    }
    
    // Clear notification preferences
    getSharedPreferences("floating_notifications", MODE_PRIVATE)
        .edit()
        .clear()
        .apply();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Only started, never bound; all commands come through onStartCommand intents.
    return null;
  }

  private void createNotificationChannel() {
    // Channels exist only from API 26; IMPORTANCE_LOW keeps the foreground notification silent,
    // and the audible alert comes solely from the MediaPlayer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL_ID,
          "Floating Notifications",
          NotificationManager.IMPORTANCE_LOW
      );
      channel.setDescription("Floating notification overlay service");
      channel.setShowBadge(false);

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Ongoing notification required to keep the service in the foreground; its text is fixed and
   * never updated per order.
   */
  private Notification createForegroundNotification() {
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("Floating Notification Active")
        .setContentText("Displaying floating notification")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .build();
  }
  
  /**
   * Turns the screen on for the overlay: a new wake lock is taken on every call with a 10 s
   * timeout, and a main-thread callback releases it after 8 s if still held, while
   * ON_AFTER_RELEASE lets the screen stay lit briefly afterwards. The keyguard check only logs;
   * showing over the lock screen depends on the window flags set in createOrdersListView.
   */
  private void wakeUpScreen() {
    try {
      // Get wake lock from system
      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      if (powerManager != null) {
        int wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
        
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
          wakeFlags,
          "FloatingNotification::WakeLock"
        );
        
        // Hold wake lock for a short time to ensure screen turns on
        wakeLock.acquire(10000); // 10 seconds
        
        // Release wake lock after showing floating view
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          if (wakeLock.isHeld()) {
            wakeLock.release();
          }
        }, 8000);
      }
      
      // Get keyguard to handle lock screen
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
        Log.d(TAG, "Keyguard is locked, attempting to show over it");
      }
    } catch (Exception e) {
      Log.e(TAG, "Error waking up screen", e);
    }
  }

  /**
   * The order is: permission check, wake, detach the old view, build, attach, then start the
   * timer. The view is rebuilt from scratch on every call rather than updated. Without overlay
   * permission it only starts the timer, which ends the sound and the service.
   */
  private void showFloatingOrdersList() throws Exception {
    Log.d(TAG, "Showing orders list with " + activeOrders.size() + " active orders");

    // Without overlay permission a Toast asks for it and only the timer starts, so the sound keeps
    // looping until the timer stops the service 80 s later.
    if (!Settings.canDrawOverlays(this)) {
      Log.e(TAG, "No overlay permission granted");
      Toast.makeText(this, "Please grant overlay permission for floating notifications", Toast.LENGTH_LONG).show();
      setupAutoHide();
      return;
    }
    
    // Wake up the screen to ensure overlay is visible
    wakeUpScreen();

    // Remove any existing floating view
    if (floatingView != null) {
      windowManager.removeView(floatingView);
      floatingView = null;
    }

    // Create new orders list view
    createOrdersListView();
    
    // Add to window manager
    addFloatingViewToWindow();
    
    // Setup auto-hide timer
    setupAutoHide();
  }

  /**
   * Builds a fresh view tree and a fresh layoutParams but does not attach them;
   * addFloatingViewToWindow must run afterwards with these same two fields.
   */
  private void createOrdersListView() {
    // Get screen dimensions
    android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    int screenWidth = displayMetrics.widthPixels;
    
    // Get status bar height
    int statusBarHeight = getStatusBarHeight();
    
    // Create main container - full width
    floatingView = new LinearLayout(this);
    floatingView.setOrientation(LinearLayout.VERTICAL);
    floatingView.setBackgroundColor(Color.WHITE); // Default white background
    floatingView.setPadding(dp(20), dp(20), dp(20), dp(20)); // More padding for better touch areas
    
    // Focus handling for volume keys
    floatingView.setFocusableInTouchMode(true);
    // Volume up and down are consumed even when no sound is playing, so they never change volume
    // while this view handles keys; other keys pass through.
    floatingView.setOnKeyListener(new android.view.View.OnKeyListener() {
      @Override
      public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
          if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP || 
              keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.d(TAG, "Volume key pressed, stopping notification sound");
            if (soundPlaying) {
              handleStopSoundClick();
            }
            return true; // Consume the event
          }
        }
        return false;
      }
    });
    
    // Add rounded corners to the white background
    android.graphics.drawable.GradientDrawable bgDrawable = new android.graphics.drawable.GradientDrawable();
    bgDrawable.setColor(Color.WHITE);
    // Eight values form x/y radius pairs for the four corners, all 15 dp here.
    bgDrawable.setCornerRadii(new float[]{dp(15), dp(15), dp(15), dp(15), dp(15), dp(15), dp(15), dp(15)}); // Rounded corners on all sides
    bgDrawable.setStroke(dp(1), Color.parseColor("#E5E7EB"));
    floatingView.setBackground(bgDrawable);
    floatingView.setElevation(dp(16)); // Higher elevation for full-width
    
    // Header section with ball and title
    LinearLayout headerLayout = new LinearLayout(this);
    headerLayout.setOrientation(LinearLayout.HORIZONTAL);
    headerLayout.setGravity(Gravity.CENTER_VERTICAL);
    headerLayout.setPadding(0, 0, 0, dp(15));
    
    // Rolling ball icon
    ballIconView = new ImageView(this);
    LinearLayout.LayoutParams ballParams = new LinearLayout.LayoutParams(dp(24), dp(24));
    ballParams.setMargins(0, 0, dp(12), 0);
    ballIconView.setLayoutParams(ballParams);
    
    android.graphics.drawable.GradientDrawable ballBg = new android.graphics.drawable.GradientDrawable();
    ballBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
    ballBg.setColor(Color.parseColor("#3B82F6")); // Blue color
    ballIconView.setBackground(ballBg);
    
    // Add rolling animation
    startBallAnimation();
    headerLayout.addView(ballIconView);
    
    // Count text
    countTextView = new TextView(this);
    // The header counts stored orders, not notificationCount, so alerts without an id are not
    // included.
    int orderCount = activeOrders.size();
    String displayText;
    
    if (orderCount == 1) {
      displayText = "You have 1 new order";
    } else {
      displayText = "You have " + orderCount + " new orders";
    }
    
    countTextView.setText(displayText);
    countTextView.setTextColor(Color.parseColor("#1F2937")); // Dark text
    countTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    countTextView.setTypeface(null, Typeface.BOLD);
    
    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    textLayoutParams.weight = 1;
    countTextView.setLayoutParams(textLayoutParams);
    headerLayout.addView(countTextView);
    
    // Stop Sound button in header (always visible)
    stopSoundButton = new Button(this);
    stopSoundButton.setText("Stop Sound");
    stopSoundButton.setTextColor(Color.WHITE);
    stopSoundButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    stopSoundButton.setTypeface(null, Typeface.BOLD);
    
    // Button styling
    android.graphics.drawable.GradientDrawable stopBtnBg = new android.graphics.drawable.GradientDrawable();
    stopBtnBg.setColor(Color.parseColor("#EF4444")); // Red color
    stopBtnBg.setCornerRadius(dp(6));
    stopSoundButton.setBackground(stopBtnBg);
    
    // Reflects the current soundPlaying flag, so a rebuild after Stop Sound keeps the button
    // dimmed until the next alert sets the flag again.
    stopSoundButton.setEnabled(soundPlaying);
    stopSoundButton.setAlpha(soundPlaying ? 1.0f : 0.5f);
    
    LinearLayout.LayoutParams stopBtnParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        dp(36)
    );
    stopBtnParams.setMargins(dp(8), 0, 0, 0);
    stopSoundButton.setLayoutParams(stopBtnParams);
    stopSoundButton.setPadding(dp(12), 0, dp(12), 0);
    
    stopSoundButton.setOnClickListener(v -> handleStopSoundClick());
    headerLayout.addView(stopSoundButton);
    
    floatingView.addView(headerLayout);
    
    // Scrollable list of orders
    ScrollView scrollView = new ScrollView(this);
    LinearLayout ordersList = new LinearLayout(this);
    ordersList.setOrientation(LinearLayout.VERTICAL);
    ordersList.setPadding(0, dp(10), 0, dp(10));
    
    // Add each order item
    for (OrderInfo order : activeOrders.values()) {
      LinearLayout orderItem = createOrderItem(order);
      ordersList.addView(orderItem);
    }
    
    scrollView.addView(ordersList);
    
    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        Math.min(dp(200), dp(80) * Math.min(activeOrders.size(), 3)) // Max 3 items visible
    );
    scrollView.setLayoutParams(scrollParams);
    floatingView.addView(scrollView);
    
    // Create window params - full screen width
    int windowType;
    
    // Use APPLICATION_OVERLAY on API 26+, SYSTEM_ALERT on older versions
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }
    
    // NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets touches outside the banner reach the app
    // underneath, while SHOW_WHEN_LOCKED, TURN_SCREEN_ON and DISMISS_KEYGUARD let it appear on a
    // locked device.
    layoutParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, // Full width
        WindowManager.LayoutParams.WRAP_CONTENT,
        windowType,
        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT
    );
    
    layoutParams.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
    layoutParams.x = 0;
    // Offsetting by the status bar height keeps the banner from sliding under it, given
    // LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS above.
    layoutParams.y = statusBarHeight; // Below status bar
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
  }
  
  /**
   * Builds one row: name with a View Order button, an optional details line, then the id and
   * relative time; the button captures this order's notifyId for its click handler.
   */
  private LinearLayout createOrderItem(OrderInfo order) {
    LinearLayout orderItem = new LinearLayout(this);
    orderItem.setOrientation(LinearLayout.VERTICAL);
    orderItem.setPadding(dp(12), dp(8), dp(12), dp(8));
    
    // Item background
    android.graphics.drawable.GradientDrawable itemBg = new android.graphics.drawable.GradientDrawable();
    itemBg.setColor(Color.parseColor("#F9FAFB")); // Light gray background
    itemBg.setStroke(dp(1), Color.parseColor("#E5E7EB")); // Light border
    itemBg.setCornerRadius(dp(8));
    orderItem.setBackground(itemBg);
    
    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    itemParams.setMargins(0, 0, 0, dp(8));
    orderItem.setLayoutParams(itemParams);
    
    // Top row with client name and view button
    LinearLayout topRow = new LinearLayout(this);
    topRow.setOrientation(LinearLayout.HORIZONTAL);
    topRow.setGravity(Gravity.CENTER_VERTICAL);
    
    // Client name
    TextView clientName = new TextView(this);
    // A null or empty clientName falls back to body, which itself may be empty and leave a blank
    // name.
    String displayName = (order.clientName != null && !order.clientName.isEmpty()) 
        ? order.clientName : order.body; // Fallback to body if clientName is empty
    clientName.setText(displayName);
    clientName.setTextColor(Color.parseColor("#1F2937"));
    clientName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    clientName.setTypeface(null, Typeface.BOLD);
    
    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    nameParams.weight = 1;
    clientName.setLayoutParams(nameParams);
    topRow.addView(clientName);
    
    // View button for individual order
    Button viewBtn = new Button(this);
    viewBtn.setText("View Order");
    viewBtn.setTextColor(Color.WHITE);
    viewBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    viewBtn.setTypeface(null, Typeface.BOLD);
    
    // Button styling
    android.graphics.drawable.GradientDrawable btnBg = new android.graphics.drawable.GradientDrawable();
    btnBg.setColor(Color.parseColor("#3B82F6")); // Blue color
    btnBg.setCornerRadius(dp(6));
    viewBtn.setBackground(btnBg);
    
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        dp(32)
    );
    btnParams.setMargins(dp(8), 0, 0, 0);
    viewBtn.setLayoutParams(btnParams);
    viewBtn.setPadding(dp(12), 0, dp(12), 0);
    
    // Set click handler for individual order
    final String notifyId = order.notifyId;
    viewBtn.setOnClickListener(v -> handleViewSpecificOrderClick(notifyId));
    topRow.addView(viewBtn);
    
    orderItem.addView(topRow);
    
    // Order details (if available)
    if (order.body != null && !order.body.isEmpty() && order.clientName != null && !order.clientName.isEmpty() && !order.body.equals(order.clientName)) {
      TextView orderDetails = new TextView(this);
      orderDetails.setText(order.body);
      orderDetails.setTextColor(Color.parseColor("#6B7280"));
      orderDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      orderDetails.setMaxLines(2);
      orderDetails.setEllipsize(TextUtils.TruncateAt.END);
      
      LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
      );
      detailsParams.setMargins(0, dp(4), 0, 0);
      orderDetails.setLayoutParams(detailsParams);
      orderItem.addView(orderDetails);
    }
    
    // Order ID and time row
    LinearLayout infoRow = new LinearLayout(this);
    infoRow.setOrientation(LinearLayout.HORIZONTAL);
    infoRow.setGravity(Gravity.CENTER_VERTICAL);
    
    LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
    infoParams.setMargins(0, dp(4), 0, 0);
    infoRow.setLayoutParams(infoParams);
    
    // Order ID
    TextView orderId = new TextView(this);
    orderId.setText("ID: " + order.notifyId);
    orderId.setTextColor(Color.parseColor("#9CA3AF"));
    orderId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    infoRow.addView(orderId);
    
    // Formatted time
    if (order.orderTime != null && !order.orderTime.isEmpty()) {
      TextView orderTime = new TextView(this);
      orderTime.setText(" \u2022 " + formatTime(order.orderTime));
      orderTime.setTextColor(Color.parseColor("#9CA3AF"));
      orderTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
      infoRow.addView(orderTime);
    }
    
    orderItem.addView(infoRow);
    
    return orderItem;
  }
  
  /**
   * Digit-only strings are read as epoch seconds and shown relative to now: a 125 s difference
   * gives "2m ago", 7300 s gives "2h ago", and a future timestamp (negative difference) gives
   * "Just now". Anything else, or a number too large for Long.parseLong, is returned unchanged.
   */
  private String formatTime(String timeString) {
    // Simple time formatting
    try {
      if (timeString.matches("\\d+")) {
        // Looks like a timestamp
        long timestamp = Long.parseLong(timeString);
        long now = System.currentTimeMillis() / 1000; // Convert to seconds
        long diff = now - timestamp;
        
        if (diff < 60) return "Just now";
        if (diff < 3600) return (diff / 60) + "m ago";
        return (diff / 3600) + "h ago";
      }
    } catch (Exception e) {
      // Return original string if parsing fails
    }
    return timeString;
  }
  
  /**
   * The ball pulses from 1.0x to 1.3x around its centre while moving up 10 raw pixels (not dp),
   * 800 ms each way, repeating indefinitely.
   */
  private void startBallAnimation() {
    if (ballIconView == null) return;
    
    // Create rolling animation for the ball icon
    android.view.animation.AnimationSet animationSet = new android.view.animation.AnimationSet(true);
    
    // Scale animation
    android.view.animation.ScaleAnimation scaleAnimation = new android.view.animation.ScaleAnimation(
        1.0f, 1.3f, 1.0f, 1.3f,
        android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
        android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
    );
    scaleAnimation.setDuration(800);
    scaleAnimation.setRepeatCount(android.view.animation.Animation.INFINITE);
    scaleAnimation.setRepeatMode(android.view.animation.Animation.REVERSE);
    
    // Bounce (vertical translate) animation
    android.view.animation.TranslateAnimation translateAnimation = new android.view.animation.TranslateAnimation(
        0, 0, 0, -10
    );
    translateAnimation.setDuration(800);
    translateAnimation.setRepeatCount(android.view.animation.Animation.INFINITE);
    translateAnimation.setRepeatMode(android.view.animation.Animation.REVERSE);
    
    animationSet.addAnimation(scaleAnimation);
    animationSet.addAnimation(translateAnimation);
    
    ballIconView.startAnimation(animationSet);
  }
  
  /**
   * Silences the alert but leaves the overlay, the order list and the auto-hide timer in place;
   * the button is updated directly so no rebuild is needed.
   */
  private void handleStopSoundClick() {
    Log.d(TAG, "Stop sound clicked");
    soundPlaying = false;
    stopSoundButton.setEnabled(false);
    stopSoundButton.setAlpha(0.5f);
    stopSoundButton.setText("Sound Stopped");
    
    // Stop the sound
    stopNotificationSound();
    
    Toast.makeText(this, "Notification sound stopped", Toast.LENGTH_SHORT).show();
  }

  /**
   * Opens the app on the id stored as current in preferences; an empty id is still appended to the
   * deep link. Afterwards the overlay is removed and the service stops, which clears all orders.
   */
  private void handleViewOrdersClick() {
    Log.d(TAG, "View orders clicked");

    try {
      // Get current notification ID from preferences
      String currentNotifyId = getSharedPreferences("floating_notifications", MODE_PRIVATE)
        .getString("current_notify_id", "");
      
      Log.d(TAG, "Using notify ID for deep link: " + currentNotifyId);
      
      // Open the main app with deep link
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("best_drivers://app/orders?id=" + currentNotifyId));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

      // Hide floating notification and stop service
      hideFloatingNotification();
      stopSelf();

    } catch (Exception e) {
      Log.e(TAG, "Error opening app", e);
      Toast.makeText(this, "Error opening app", Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * Same as the handler above but uses the tapped row's id; stopping the service afterwards
   * discards the other listed orders as well.
   */
  private void handleViewSpecificOrderClick(String notifyId) {
    Log.d(TAG, "View specific order clicked for notifyId: " + notifyId);

    try {
      // Open the main app with specific order deep link
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("best_drivers://app/orders?id=" + notifyId));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

      // Hide floating notification and stop service
      hideFloatingNotification();
      stopSelf();

    } catch (Exception e) {
      Log.e(TAG, "Error opening app for specific order", e);
      Toast.makeText(this, "Error opening app", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The previous player is released first so only one instance ever exists; each new alert
   * restarts the looping sound from the beginning. MediaPlayer.create returns null when it cannot
   * load the resource, which only logs.
   */
  private void playNotificationSound() {
    try {
      // Stop any existing MediaPlayer instance
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
      }

      // Create new MediaPlayer instance with looping
      mediaPlayer = MediaPlayer.create(this, R.raw.new_order_notification_sound);
      if (mediaPlayer != null) {
        mediaPlayer.setLooping(true); // Play sound repeatedly
        mediaPlayer.start();
        Log.d(TAG, "Notification sound started playing");
      } else {
        Log.e(TAG, "Failed to create MediaPlayer for notification sound");
      }
    } catch (Exception e) {
      Log.e(TAG, "Error playing notification sound", e);
    }
  }

  /**
   * Besides releasing the player, cancelAll removes every notification this app has posted, not
   * just those for one order.
   */
  private void stopNotificationSound() {
    try {
      // Stop and release MediaPlayer
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        Log.d(TAG, "MediaPlayer sound stopped");
      }
      
      // Cancel any notifications with sounds
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notificationManager.cancelAll();
      Log.d(TAG, "All notifications canceled to stop sounds");
      
    } catch (Exception e) {
      Log.e(TAG, "Error stopping notification sound", e);
    }
  }

  /**
   * Attaches the view built by createOrdersListView. On API 26+ a failure is rethrown so
   * onStartCommand's catch stops the service; on older versions the retry changes
   * layoutParams.type to TYPE_SYSTEM_ERROR and rethrows only if that also fails.
   */
  private void addFloatingViewToWindow() {
    try {
      if (floatingView != null && windowManager != null) {
        windowManager.addView(floatingView, layoutParams);
        Log.d(TAG, "Full-width top floating notification added above all apps");
        
        // Log current status
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager != null) {
          Log.d(TAG, "Keyguard locked: " + keyguardManager.isKeyguardLocked());
          Log.d(TAG, "Keyguard secure: " + keyguardManager.isKeyguardSecure());
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error adding floating view to window", e);
      
      // No fallback on Android O+; older versions retry with a different window type
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        throw e;
      } else {
        // For older versions, try with TYPE_SYSTEM_ERROR
        try {
          layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
          windowManager.addView(floatingView, layoutParams);
          Log.d(TAG, "Floating view added with TYPE_SYSTEM_ERROR");
        } catch (Exception e2) {
          Log.e(TAG, "Failed to add view with TYPE_SYSTEM_ERROR", e2);
          throw e2;
        }
      }
    }
  }

  /**
   * floatingView is nulled only after a successful removal; a failed removal is logged and the
   * reference kept, so a later call can try again.
   */
  private void hideFloatingNotification() {
    try {
      if (floatingView != null && windowManager != null) {
        windowManager.removeView(floatingView);
        floatingView = null;
        Log.d(TAG, "Floating view removed from window");
      }
    } catch (Exception e) {
      Log.e(TAG, "Error removing floating view", e);
    }
  }

  /**
   * Keeps at most one pending runnable: the previous one is cancelled before the new one is
   * posted, so each rebuild restarts the full 80 s. When it fires, stopSelf leads to onDestroy,
   * which clears orders and preferences.
   */
  private void setupAutoHide() {
    // Cancel any existing timer
    if (autoHideHandler != null && autoHideRunnable != null) {
      autoHideHandler.removeCallbacks(autoHideRunnable);
      Log.d(TAG, "Cancelled existing auto-hide timer");
    }

    autoHideRunnable = () -> {
      Log.d(TAG, "Auto-hiding floating notification after timeout");
      hideFloatingNotification();
      stopSelf();
    };

    autoHideHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY);
    Log.d(TAG, "Started new auto-hide timer for 80 seconds");
  }

  /**
   * Converts dp to pixels rounded to the nearest integer; at density 2.75, dp(24) = 66 px and
   * dp(15) = round(41.25) = 41 px.
   */
  private int dp(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Reads the platform's status_bar_height dimension; when the resource is missing or reports 0,
   * it falls back to 24 dp so the overlay still clears the bar.
   */
  private int getStatusBarHeight() {
    int statusBarHeight = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      statusBarHeight = getResources().getDimensionPixelSize(resourceId);
    }
    
    // Ensure minimum height if resource is not found
    if (statusBarHeight == 0) {
      statusBarHeight = dp(24); // Default status bar height
    }
    
    Log.d(TAG, "Status bar height: " + statusBarHeight + "px");
    return statusBarHeight;
  }
}
