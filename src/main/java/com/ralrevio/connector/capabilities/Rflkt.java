package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.Calendar;

/**
 * A capability that provides rFLKT specific functionality.
 */
public interface Rflkt extends Capability {

    /**
     * Returned by loadConfig for the request and passed to onLoadFailed when a load later fails;
     * loadConfig returns before the load finishes.
     */
    public enum LoadConfigResult {
        CONFIG_ERROR,
        DEVICE_ERROR,
        HASH_FAILED,
        LOAD_ALREADY_IN_PROGRESS,
        SUCCESS;

        /**
         * True only for SUCCESS, so LOAD_ALREADY_IN_PROGRESS reads as a failure just as
         * CONFIG_ERROR or DEVICE_ERROR does.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Callbacks cover button changes, device settings and config loading. A load ends in either
     * onLoadComplete or onLoadFailed, with onLoadProgressChanged in between. Config versions
     * arrive as a three-element array ordered major, minor, build.
     */
    public interface Listener {
        /**
         * Button press event
         * @param position
         * @param state 
         */
        public void onButtonStateChanged(DisplayButtonPosition position, boolean state);

        /**
         * Version information
         * @param configVersions an array of int values where 0 = major, 1 = minor, 2 = build
         */
        public void onConfigVersionsReceived(int[] configVersions);        

        /**
         * DCP Date Display Options received packet event
         */
        public void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle);

        /**
         * Date received event
         * @param date
         */
        public void onDateReceived(Calendar date);

        /**
         * Backlight level received event
         * @param backlightPercent
         */
        public void onBacklightPercentReceived(int backlightPercent);
        
        /**
         * Enabled state received event
         * 
         * @param sleepOnDisconnect
         */
        public void onSleepOnDisconnectReceived(boolean sleepOnDisconnect);

        /**
         * Load complete event - load was successful & finished
         */
        public void onLoadComplete();

        /**
         * Load complete event - load failed
         * 
         * @param result
         */
        public void onLoadFailed(LoadConfigResult result);

        /**
         * Load progress event
         * 
         * @param progressPercent
         */
        public void onLoadProgressChanged(int progressPercent);

        /**
         * Auto-page scroll delay change event received
         */
        public void onAutoPageScrollRecieved();

        /**
         * Page scroll received event
         * 
         * @param pageIndex
         */
        public void onPageIndexReceived(int pageIndex);
        
        /**
         * Color invert state received
         * 
         * @param isInverted
         */
        public void onColorInvertedReceived(boolean isInverted);
    }

    /**
     * Add a Listener.
     * 
     * @param listener
     */
    public void addListener(Listener listener);

    /**
     * Remove a Listener.
     * 
     * @param listener
     */
    public void removeListener(Listener listener);

    //////////////////////////////////////////////////////////////////////
    // Config block
    //////////////////////////////////////////////////////////////////////
    /**
     * @return The currently loaded config versions (x.x.x).
     */
    public int[] getConfigVersions();

    //////////////////////////////////////////////////////////////////////
    // Date/display options
    //////////////////////////////////////////////////////////////////////
    /**
     * Send date request
     */
    public void sendGetDate();
    
    /**
     * @return date
     */
    public Calendar getDate();
    
    /**
     * Send date
     * @param date
     */
    public void sendSetDate(Calendar date);

    /**
     * Send display options request
     */
    public void sendGetDisplayOptions();
    
    /**
     * @return date format
     */
    public DCPR_DateDisplayOptionsPacket.DisplayDateFormat getDateFormat();
    
    /**
     * @return time format
     */
    public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat getTimeFormat();
    
    /**
     * @return start day of the week
     */
    public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek getStartDayOfWeek();
    
    /**
     * @return watchface style
     */
    public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle getWatchfaceStyle();
    
    /**
     * Send display options
     */
    public void sendSetDisplayOptions(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle faceStyle);

    //////////////////////////////////////////////////////////////////////
    // Buttons
    //////////////////////////////////////////////////////////////////////
    /**
     * Test if a button is currently pressed.
     * @param buttonPosition
     * @return true if the button is pressed.
     */
    public boolean isButtonPressed(DisplayButtonPosition buttonPosition);

    //////////////////////////////////////////////////////////////////////
    // Images
    //////////////////////////////////////////////////////////////////////
    /**
     * Send LCD backlight level request
     */
    public void sendGetBacklightPercent();
    
    /**
     * @return backlight percent 
     */
    public int getBacklightPercent();
    
    /**
     * Send LCD backlight level
     */
    public void sendSetBacklightPercent(int percent);

    /**
     * Send color invert request
     */
    public void sendGetColorInverted();
    
    /**
     * @return color invert boolean 
     */
    public boolean isColorInverted();
    
    /**
     * Send color invert
     */
    public void sendSetColorInverted(boolean isInverted);
    
    /**
     * Send auto page scroll request
     */
    public void sendSetAutoPageScrollDelay(int delaySec);
    
    /**
     * Send sleep on disconnect request
     * 
     * @param sleepOnDisconnect
     */
    public void sendSetSleepOnDisconnect(boolean sleepOnDisconnect);
    
    /**
     * @return true if sleep on disconnect is enabled
     */
    public boolean isSleepOnDisconnect();

    //////////////////////////////////////////////////////////////////////
    // Pages
    //////////////////////////////////////////////////////////////////////
    /**
     * Get the current display configuration.
     * @return the current display configuration object
     */
    public DisplayConfiguration getDisplayConfiguration();

    /**
     * Load a new display configuration. Will return immediately, result is in event onLoadComplete()/onLoadFailed()
     * @param displayConfig
     * @return the result of the load request, call getLastLoadConfigResult() for the outcome.
     */
    public LoadConfigResult loadConfig(DisplayConfiguration displayConfig);

    /**
     * @return true if a load is currently in progress.
     */
    public boolean isLoading(); 

    /**
     * @return The load progress between 0-100.
     */
    public int getLoadProgressPercent();

    /**
     * @return The result of the last 'loadConfig' call or null.
     */
    public LoadConfigResult getLastLoadConfigResult();

    /**
     * Send page request
     */
    public void sendGetPageIndex();

    /**
     * @return page index
     */
    public int getPageIndex();

    /**
     * Get the current page.
     * @return the current Page object
     */
    public DisplayPage getPage();

    /**
     * Send page index
     * 
     * @param pageIndex
     */
    public void sendSetPageIndex(int pageIndex);
    
    /**
     * Send page index
     * 
     * @param pageIndex
     * @param customizationIndex
     */
    public void sendSetPageIndex(int pageIndex, int customizationIndex);
    
    /**
     * Set a custom field value.
     * @param customFieldIdName
     * @param value
     * @return true if successfully set.
     */
    public boolean setValue(String customFieldIdName, String value);

    /**
     * End updates to the beacon which were started in 'beginUpdates'.
     */
    public void endUpdates();

    /**
     * Indicate that updates are beginning for the beacon.
     */
    public void beginUpdates();
}
