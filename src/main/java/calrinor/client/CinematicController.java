package calrinor.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateManager;
import calrinor.xml.XmlUtility;

/**
 * Provides control over a cinematic playback session using a view proxy.
 */
public class CinematicController {
	
	private static final double MaxPlaybackRate = 10.0;
	private static final double MinPlaybackRate = 0.1;
	
	private static final Logger log = LoggerFactory.getLogger("CinematicController");
	
	private boolean useLegacyAppState;
	private long timerPeriod; //The duration between each update of the playback timer.	
	private Timer timer;
	private Map<String, Integer> frameIndex;
	private Map<Integer, Frame> frames;
	private Map<Integer, Boolean> frameRequested;
	private Map<Integer, Boolean> frameFetched;	
	private FrequencyCalculator frameRateCalculator;
	private double previousFrameRate;
	private CinematicState state;
	private CinematicPlaybackState playbackState;
	private String cinematicUUID;
	private String cinematicPath;
	private int frameCount;
	private int maxFrameCount;
	private int currentFrame;
	private int frameRequestSize;
	private int minimumBufferSize;	
	private long frameDeltaT;
	private double playbackRate;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> maxFrameCountChanged;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> frameCountChanged;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> frameReceived;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> validFramesChanged;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> stateChanged;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> presentationFramesPerSecondChanged;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> frameDeltaTChanged;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> playbackRateChanged;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> currentFrameIndexChanged;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> playbackStateChanged;
	private Framework framework;
	private ViewProxy view;
	private String viewName;
	private OnMaxFramesChanged onMaxFramesChanged; 
	private OnFrameCatalogUpdated onFrameCatalogUpdated;
	
	private class OnTimer extends TimerTask {		
		@Override
		public void run() {
			
			// While Buffering the timer only waits. The multipart callback switches back to
			// Playing once the buffer is full.
			if (state != CinematicState.Buffering) {
			
				// Update presentation frame rate statistics.
				updateFrameRate();
				
				if (playbackState == CinematicPlaybackState.PlayForward) {
					
					// Advance only onto a frame that has arrived. A missing next frame switches to
					// Buffering and holds the current frame.
					if (isFrameFetched(currentFrame + 1)) {
						setCurrentFrameIndex(currentFrame + 1);
					} else {
						setState(CinematicState.Buffering);						
					}
				} else {
									
					if (isFrameFetched(currentFrame - 1)) {
						setCurrentFrameIndex(currentFrame - 1);
					} else {
						setState(CinematicState.Buffering);						
					}
				}
			}
		}
	};
	
	private class OnMultipartCallback implements MultipartHandlerCallback {
	
		public void invoke(String mimeType, byte[] bytes, Map<String,String> parameters) throws Exception { 
						
			// The stream opens with a 32-bit frame count. Records are then read one after another,
			// so a short or malformed record shifts every later read.
			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			//Get the number of frames in the multipart mime stream.
			int frameCount = byteBuffer.getInt();

			// Each frame record is a fixed 36-byte UTF-8 id (the length of an uppercase UUID
			// string), then a 32-bit format code, a 32-bit data length and that many data bytes.
			// All integers are little-endian.
			byte[] utf8Id = new byte[36];
			int i;			
			for(i=0; i<frameCount; i++) {				

				//Get the frame id and convert from UTF8 to a string.
				byteBuffer.get(utf8Id, 0, utf8Id.length);
				String uuid = new String(utf8Id, "UTF-8");

				//Get the image format.
				int format = byteBuffer.getInt();
				
				// Get the frame data.
				int dataLen = byteBuffer.getInt();
				// Check the length before allocating, so a negative or oversized length fails with
				// a clear message instead of a huge allocation or an underflow part way through.
				if (dataLen < 0 || dataLen > byteBuffer.remaining()) {
					throw new IllegalArgumentException(String.format("Invalid frame data length %d with %d bytes remaining",
							dataLen, byteBuffer.remaining()));
				}
				byte[] data = new byte[dataLen];
				byteBuffer.get(data, 0, dataLen);

				//Get the corresponding frame from the index and update the mime type and frame data.			
				if (frameIndex.containsKey(uuid)) {					
					
					int index = frameIndex.get(uuid);
					Frame frame = frames.get(index); //TODO:  Check for possible null pointer error here.
					frame.frameData = data;
					
					// Only codes 0, 1 and 2 are mapped. Any other code keeps the mime type taken
					// from the catalog.
					switch (format) {
						case 0:
							frame.mimeType = "image/x-tile";
							break;
						case 1:
							frame.mimeType = "image/jpeg";
							break;
						case 2:
							frame.mimeType = "image/png";		
							break;
					}

					frames.put(index, frame);
					frameFetched.put(index, true);
					
					frameReceived.invoke(this, EmptyArgs.getInstance());
					validFramesChanged.invoke(this, EmptyArgs.getInstance());
					
					//Display the frame if the current index is waiting for it.
					if (index == getCurrentFrameIndex()) {
						displayFrame(frame);
					}						
				}
			}
			
			//Check to see if the buffer is full.
			if (state == CinematicState.Buffering) {
						
				boolean canStartPlaying = true;
				
				if (playbackState == CinematicPlaybackState.PlayForward) {

					// isFrameFetched wraps the index, so the check can run past the last frame
					// back to frame 0.
					for(i=0; i<minimumBufferSize && canStartPlaying; i++) {					
						canStartPlaying = isFrameFetched(currentFrame + i);
					}									
					
				} else if (playbackState == CinematicPlaybackState.PlayReverse) {

					for(i=0; i<minimumBufferSize && canStartPlaying; i++) {					
						canStartPlaying = isFrameFetched(currentFrame - i);
					}												
				}
				
				if (canStartPlaying) {
					setState(CinematicState.Playing);
				}			
			}
				
			//Request more frames.
			fetchFrames();
		}
	};		
	
	/**
	 * Initializes a new instance of the {@link calrinor.client.CinematicController} class using the specified framework and view proxy.
	 * @param framework The framework providing access to the state manager and web client.
	 * @param view The view proxy providing access to bitmap image display.
	 */
	public CinematicController(Framework framework, ViewProxy view) {
		this(framework, view, false);		
	}
	
	/**
	 * Initializes a new instance of the {@link calrinor.client.CinematicController} class using the specified framework and view proxy and 
	 * with support for indicating which version of the cinematic application services should be used.
	 * @param framework The framework providing access to the state manager and web client.
	 * @param view The view proxy providing access to bitmap image display.
	 * @param useLegacyAppState If <b>true</b> indicates that the legacy state tree should be used, otherwise the current state tree will be used.
	 */
	public CinematicController(Framework framework, ViewProxy view, boolean useLegacyAppState) {
		this.useLegacyAppState = useLegacyAppState;
		timerPeriod = 100;
		frameDeltaT = 100;
		playbackRate = 1.0;

		frameIndex = new HashMap<String, Integer>();
		frames = new HashMap<Integer, Frame>();
		frameRequested = new HashMap<Integer, Boolean>();
		frameFetched = new HashMap<Integer, Boolean>();
		frameRateCalculator = new FrequencyCalculator(10);
		state = CinematicState.Idle;
		playbackState = CinematicPlaybackState.Paused;
		// The uppercase UUID ties together the state path, the multipart handler key, the command
		// parameters and the view name.
		cinematicUUID = UUID.randomUUID().toString().toUpperCase();		
		
		if (useLegacyAppState) {
			cinematicPath = "/Cinematics/Cine-" + cinematicUUID;
		} else {
			cinematicPath = "/ImageLists/ImageList-" + cinematicUUID;
		}
		
		minimumBufferSize = 60;
		frameRequestSize = 10;
		maxFrameCountChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		frameCountChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		frameReceived = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		validFramesChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		stateChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		presentationFramesPerSecondChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		frameDeltaTChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		playbackRateChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		currentFrameIndexChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();		
		playbackStateChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.framework = framework;
		this.view = view;

		// The original view name is kept so dispose can restore it.
		viewName = this.view.getViewName();
		
		// Give the view a unique name tied to this cinematic.
		this.view.setViewName("Cinematic" + cinematicUUID);
		
		XmlStateManager stateManager = framework.getState().getStateManager();
				
		onMaxFramesChanged = new OnMaxFramesChanged(); 
		// Both handlers are stored in fields because dispose must pass the same instances to
		// remove them.
		stateManager.addValueChangedHandler(cinematicPath + "/MaxFrames", onMaxFramesChanged);				
				
		onFrameCatalogUpdated = new OnFrameCatalogUpdated();
		stateManager.addValueChangedHandler(cinematicPath + "/FrameCount", onFrameCatalogUpdated);

		framework.getWebClient().addMultipartHandler(cinematicUUID, new OnMultipartCallback());									
	}
	
	/**
	 * Disposes the cinematic controller.
	 */
	public void dispose() {
		
		if (timer != null) {
			timer.cancel();
		}
		
		// Restore the view's original name.
		view.setViewName(viewName);
		
		// The handler is removed before the fields are cleared, so frames arriving later are not
		// delivered to this controller.
		framework.getWebClient().removeMultipartHandler(cinematicUUID);		
				
		XmlStateManager stateManager = framework.getState().getStateManager();
		
		stateManager.removeValueChangedHandler(cinematicPath + "/MaxFrames", onMaxFramesChanged);
		stateManager.removeValueChangedHandler(cinematicPath + "/FrameCount", onFrameCatalogUpdated);
		
		framework = null;
		view = null;
		frameIndex = null;
		frames = null;
		frameRequested = null;
		frameFetched = null;	
	}
	
	/**
	 * Gets the number of frames that will be fetched at a time.
	 * @return FrameRequestSize	The number of frames that will be fetched at a time.
	 */
	public int getFrameRequestSize() {
		return frameRequestSize;
	}
	
	/**
	 * Sets the number of frames that will be fetched at a time.
	 * @param frameRequestSize	The number of frames to fetch at a time.
	 */
	public void setFrameRequestSize(int frameRequestSize) {
		this.frameRequestSize = frameRequestSize;
	}
	
	/**
	 * Gets the number of frames to buffer before play begins or resumes after a buffering event.
	 * @return MinimumBufferSize The number of frames to buffer before play begins or resumes after a buffering event.
	 */
	public int getMinimumBufferSize() {
		return minimumBufferSize;
	}	
	
	/**
	 * Sets the number of frames to buffer before play begins or resumes after a buffering event.
	 * @param minimumBufferSize	The number of frames to buffer before play begins or resumes after a buffering event.
	 */
	public void setMinimumBufferSize(int minimumBufferSize) {
		this.minimumBufferSize = minimumBufferSize;
	}
	
	/**
	 * Gets the unique identifier for the cinematic.
	 * @return CinematicId The unique identifier for the cinematic.
	 */
	public String getCinematicId() {
		return cinematicUUID;
	}						
	
	/**
	 * Adds a handler to be invoked when the maximum number of frames is specified.
	 * @param handler The handler to invoke when the maximum number of frames is specified.
	 */
	public void addMaxFramesChangedHandler(EventHandler<EmptyArgs> handler) {
		maxFrameCountChanged.add(handler);
	}
	
	/**
	 * Removes a handler to be invoked when the maximum number of frames is specified.
	 * @param handler The handler to invoke when the maximum number of frames is specified.
	 */
	public void removeMaxFramesChangedHandler(EventHandler<EmptyArgs> handler) {
		maxFrameCountChanged.remove(handler);
	}	
	
	private void fetchFrames() {
		
		// Nothing is requested once the number of requested frames equals the maximum frame count.
		if (frameRequested.size() != getMaxFrameCount()) {
		
			int i = 0;
			int index = getCurrentFrameIndex();
			
			Element frameList = new Element("Frames");
			
			// The scan starts at the current frame, moves in the playback direction and wraps.
			// Already requested frames are skipped. Example with 100 frames, a batch of 10 and
			// playing forward from 95: frames 95 to 99 and then 0 to 4 are requested.
			while (i < frameRequestSize && frameRequested.size() < frameCount) {
								
				if (!frameRequested.containsKey(index)) {	
					
					frameList.addContent(XmlUtility.createElement("Frame", XmlUtility.createElement("Id", frames.get(index).id)));
					// A frame is marked requested when it is queued, not when it arrives, so it is
					// never asked for twice.
					frameRequested.put(index, true);
					i++;
				}
				
				if (this.playbackState == CinematicPlaybackState.PlayReverse) {
					index = wrapIndex(--index);	
				} else {
					index = wrapIndex(++index);
				}
			}			
			
			Element parameters = new Element("parameters");
			if (useLegacyAppState) {
				parameters.addContent(XmlUtility.createElement("CinematicId", cinematicUUID));
			} else {
				parameters.addContent(XmlUtility.createElement("ImageListId", cinematicUUID));				
			}
			// The destination is the cinematic UUID, the key the multipart handler was registered
			// under, so the returned frames reach OnMultipartCallback.
			parameters.addContent(XmlUtility.createElement("DestinationPath", cinematicUUID));
			parameters.addContent(frameList);
			
			if (useLegacyAppState) {
				framework.getWebClient().queueCommand("CinematicFrameRequest", parameters);
			} else {
				framework.getWebClient().queueCommand("ImageListFrameRequest", parameters);
			}			
		}		
	}
	
	/**
	 * Adds a handler to be invoked when a frame is received from the server.
	 * @param handler The handler to invoke when a frame is received.
	 */
	public void addFrameReceivedHandler(EventHandler<EmptyArgs> handler) {
		frameReceived.add(handler);
	}
	
	/**
	 * Removes a handler to be invoked when a frame is received from the server.
	 * @param handler The handler to invoke when a frame is received.
	 */
	public void removeFrameReceivedHandler(EventHandler<EmptyArgs> handler) {
		frameReceived.remove(handler);
	}	
	
	
	/**
	 * Adds a handler to be invoked when the list of valid frames has changed.
	 * @param handler The handler to invoke when the list of valid frames has changed.
	 */
	public void addValidFramesChangedHandler(EventHandler<EmptyArgs> handler) {
		validFramesChanged.add(handler);
	}

	/**
	 * Removes a handler to be invoked when the list of valid frames has changed.
	 * @param handler The handler to invoke when the list of valid frames has changed.
	 */	
	public void removeValidFramesChangedHandler(EventHandler<EmptyArgs> handler) {
		validFramesChanged.remove(handler);
	}
	
	/**
	 * Gets the current state of the cinematic playback.
	 * @return CinematicState The current state of the cinematic playback.
	 */
	public CinematicState getState() {
		return state;
	}
	
	private void setState(CinematicState value) {
		if (state != value) {
			state = value;
			stateChanged.invoke(this, EmptyArgs.getInstance());
		}
	}	
	
	/**
	 * Adds a handler to be invoked when the current cinematic state has changed.
	 * @param handler The handler to invoke when the cinematic state has changed.
	 */
	public void addStateChangedHandler(EventHandler<EmptyArgs> handler) {
		stateChanged.add(handler);
	}
	
	/**
	 * Removes a handler to be invoked when the current cinematic state has changed.
	 * @param handler The handler to invoke when the current cinematic state has changed.
	 */
	public void removeStateChangedHandler(EventHandler<EmptyArgs> handler) {
		stateChanged.remove(handler);
	}
	
	/**
	 * Gets the time between each frame in a cinematic sequence.
	 * @return The time between each frame in a cinematic sequence.
	 */
	public long getFrameDeltaT() {
		return frameDeltaT;
	}
	
	/**
	 * Sets the time between each frame in a cinematic sequence.
	 * @param value The new frame delta to apply to the cinematic.
	 */
	public void setFrameDeltaT(long value) {
		frameDeltaT = value;
		updatePlaybackTimer();
		frameDeltaTChanged.invoke(this, EmptyArgs.getInstance());		
	}
	
	private void updatePlaybackTimer() {
		
		// Timer period is frame delta divided by playback rate, truncated to whole milliseconds.
		// With a delta of 100 a rate of 2.0 gives 50 ms and a rate of 0.1 gives 1000 ms.
		timerPeriod = (long)(frameDeltaT / playbackRate);
		
		// Before the first play there is no timer, so only the period is stored; setPlaybackState
		// uses it when playback starts. A cancelled Timer cannot be rescheduled, so a new one is
		// created.
		if (timer != null) {
			
			timer.cancel();
			// A daemon timer does not keep the JVM running on its own.
			timer = new Timer("Cinematics Timer", true);
		
			if (playbackState == CinematicPlaybackState.PlayForward  || playbackState == CinematicPlaybackState.PlayReverse) {		
				timer.scheduleAtFixedRate(new OnTimer(), timerPeriod, timerPeriod);
			}
		}
	}
	
	/**
	 * Adds a handler to be invoked when the time between each frame in a cinematic sequence is changed.
	 * @param handler The handler to invoke when the time between each frame changes.
	 */
	public void addFrameDeltaTChangedHandler(EventHandler<EmptyArgs> handler) {
		frameDeltaTChanged.add(handler);
	}
	
	/**
	 * Removes a handler to be invoked when the time between each frame in a cinematic sequence is changed.
	 * @param handler The handler to invoke when the time between each frame changes.
	 */
	public void removeFrameDeltaTChangedHandler(EventHandler<EmptyArgs> handler) {
		frameDeltaTChanged.remove(handler);
	}
	
	/**
	 * 
	 * Value of 1.0 corresponds to the real frame rate, 0.5 corresponds to half that frame rate. 
	 * A value of 2 is twice the true frame rate.
	 * @return The relative rate of a cinematic play back.
	 */
	public double getPlaybackRate() {
		return playbackRate;
	}
	
	/**
	 * 
	 * Sets the relative rate of the cinematic play back and must be between {@link calrinor.client.CinematicController} MinPlaybackRate and MaxPlaybackRate.
	 * @param rate The relative rate of the cinematic play back.
	 */
	public void setPlaybackRate(double rate) {
			
		// Both limits are inclusive. A rate outside 0.1 to 10.0 leaves the current rate and timer
		// unchanged.
		if (rate < CinematicController.MinPlaybackRate || rate > CinematicController.MaxPlaybackRate) {
			throw new IllegalArgumentException(String.format("The playback rate must be between %s and %s",
					CinematicController.MinPlaybackRate, CinematicController.MaxPlaybackRate));
		}		
		
		playbackRate = rate;
		updatePlaybackTimer();
		playbackRateChanged.invoke(this, EmptyArgs.getInstance());			
	}	
	
	/**
	 * Adds a handler to be invoked when the relative rate of a cinematic play back is changed.
	 * @param handler The handler to invoke when the relative rate of a cinematic play back is changed.
	 */	
	public void addPlaybackRateChangedHandler(EventHandler<EmptyArgs> handler) {
		playbackRateChanged.add(handler);
	}
	
	/**
	 * Removes a handler to be invoked when the relative rate of a cinematic play back is changed.
	 * @param handler The handler to invoke when the relative rate of a cinematic play back is changed.
	 */	
	public void removePlaybackRateChangedHandler(EventHandler<EmptyArgs> handler) {
		playbackRateChanged.remove(handler);
	}
	
	/**
	 * Gets the current number of frames.
	 * @return The current number of frames.
	 */
	public int getFrameCount() {
		return frameCount;
	}
	
	/**
	 * Adds a handler to be invoked when the current number of frames changes.
	 * @param handler The handler to invoke when the current number of frames changes.
	 */	
	public void addFrameCountChangedHandler(EventHandler<EmptyArgs> handler) {
		frameCountChanged.add(handler);
	}
	
	/**
	 * Removes a handler to be invoked when the current number of frames changes.
	 * @param handler The handler to invoke when the current number of frames changes.
	 */	
	public void removeFrameCountChangedHandler(EventHandler<EmptyArgs> handler) {
		frameCountChanged.remove(handler);
	}		
	
	/**
	 * Gets the maximum number of frames.
	 * @return The maximum number of frames.
	 */
	public int getMaxFrameCount() {
		return maxFrameCount;
	}
	
	/**
	 * Adds a handler to be invoked when the maximum number of frames changes.
	 * @param handler The handler to invoke when the maximum number of frames changes..
	 */		
	public void addMaxFrameCountChangedHandler(EventHandler<EmptyArgs> handler) {
		maxFrameCountChanged.add(handler);
	}
	
	/**
	 * Removes a handler to be invoked when the maximum number of frames changes.
	 * @param handler The handler to invoke when the maximum number of frames changes..
	 */		
	public void removeMaxFrameCountChangedHandler(EventHandler<EmptyArgs> handler) {
		maxFrameCountChanged.remove(handler);
	}	
	
	/**
	 * Gets an array of Frame indexes that can be displayed.
	 * @return Frame indexes that can be displayed.
	 */
	public Integer[] getValidFrames() {
		// Indices come from the fetched map's key set, so their order is not sorted.
		Integer[] keys = new Integer[frameFetched.size()];
		return frameFetched.keySet().toArray(keys);
	}
	
	/**
	 * Adds a handler to be involked when the current frame index changes.
	 * @param handler Adds a handler to be involked when the current frame index changes.
	 */
	public void addCurrentFrameIndexChangedHandler(EventHandler<EmptyArgs> handler) {
		currentFrameIndexChanged.add(handler);		
	}
	
	/**
	 * Removes a handler to be involked when the current frame index changes.
	 * @param handler Removes a handler to be involked when the current frame index changes.
	 */
	public void removeCurrentFrameIndexChangedHandler(EventHandler<EmptyArgs> handler) {
		currentFrameIndexChanged.remove(handler);		
	}
	
	/**
	 * Gets The zero-based index of the current frame being displayed.
	 * @return The zero-based index of the current frame being displayed.
	 */
	public int getCurrentFrameIndex() {
		return currentFrame;
	}
	
	/**
	 *  Sets the zero-based index of the current frame to display.
	 * @param value The zero-based index of the current frame to display.
	 */
	public void setCurrentFrameIndex(int value) {
		
		if (currentFrame != value) {
			currentFrame = wrapIndex(value);
			onCurrentFrameIndexChanged();
		}
	}
	
	/**
	 * Java's % keeps the sign of the dividend, so negative results are shifted up by frameCount.
	 * With 10 frames, -1 maps to 9 and 12 maps to 2. With no frames every index maps to 0.
	 */
	private int wrapIndex(int index) {
		return (frameCount == 0) ? 0 : 
			((index % frameCount) >= 0) ? 
				(index % frameCount): 
				(index % frameCount) + frameCount;
	}	
		
	private void onCurrentFrameIndexChanged() {
		currentFrameIndexChanged.invoke(this, EmptyArgs.getInstance());
		
		// An unfetched frame is not shown here. It is displayed when its data arrives in the
		// multipart callback.
		if (isFrameFetched(getCurrentFrameIndex())) {
			displayFrame(frames.get(getCurrentFrameIndex()));
		}
	}
	
	private void displayFrame(Frame frame) {
		
		if (view != null) {
			try
			{
				Map<String, String> parameters = new HashMap<String, String>();        
				parameters.put("EncodingQuality", Integer.toString(frame.encodingQuality));
				view.loadBytes(frame.mimeType, frame.frameData, parameters);
			}
			catch (Exception e)
			{
				log.error("Unexpected exception loading bytes", e);
			}			
		}
	}
	
	/**
	 * Gets the current cinematic playback state.
	 * @return The current cinematic playback state.
	 */
	public CinematicPlaybackState getPlaybackState() {
		return playbackState;
	}
	
	/**
	 * Sets the current cinematic playback state.
	 * @param value The current cinematic playback state.
	 */
	public void setPlaybackState(CinematicPlaybackState value) {
			
		if (playbackState != value) {
			
			// The old schedule is stopped before the state changes, so at most one OnTimer runs at
			// a time.
			if (timer != null) {				
				timer.cancel();
				timer.purge();
			}
						
			playbackState = value;
			// Resetting the statistics keeps the rate from a previous direction or a pause from
			// carrying over.
			resetFrameRate();
			
			switch (playbackState) {
				case PlayForward:
				case PlayReverse:													
					timer = new Timer("Cinematics Timer", true);
					// Pausing creates no new timer, so the frame index stays fixed until set
					// explicitly.
					timer.scheduleAtFixedRate(new OnTimer(), timerPeriod, timerPeriod);
					break;
				default:
					break;
			}
			
			playbackStateChanged.invoke(this, EmptyArgs.getInstance());
		}
	}
	
	private boolean isFrameFetched(int index) {		
		return frameFetched.containsKey(wrapIndex(index));
	}
	
	/**
	 * Adds a handler to be invoked when the cinematic playback state changes.
	 * @param handler
	 */
	public void addPlaybackStateChangedHandler(EventHandler<EmptyArgs> handler) {
		playbackStateChanged.add(handler);
	}
	
	/**
	 * Removes a handler to be invoked when the cinematic playback state changes.
	 * @param handler
	 */	
	public void removePlaybackStateChangedHandler(EventHandler<EmptyArgs> handler) {
		playbackStateChanged.remove(handler);
	}
	
	/**
	 * Plays the cinematic forward starting at the current frame index.
	 */
	public void playForward() {
		setPlaybackState(CinematicPlaybackState.PlayForward);
	}
	
	/**
	 * Plays the cinematic in reverse starting at the current frame index.
	 */	
	public void playReverse() {
		setPlaybackState(CinematicPlaybackState.PlayReverse);
	}
	
	/**
	 * Pauses the cinematic at the current frame index.
	 */
	public void pause() {
		setPlaybackState(CinematicPlaybackState.Paused);
	}
	
	/**
	 * Pauses the cinematic and presents the first frame.
	 */
	public void rewind() {
		pause();
		setCurrentFrameIndex(0);
	}	

	/**
	 * Pauses the cinematic and presents the last frame.
	 */	
	public void ffwd() {
		pause();
		setCurrentFrameIndex(frameCount - 1);
	}
	
	/**
	 * Pauses the cinematic and presents the previous frame.
	 */	
	public void stepBack() {
		pause();
		setCurrentFrameIndex(currentFrame - 1);
	}
	
	/**
	 * Pauses the cinematic and presents the next frame.
	 */	
	public void stepForward() {
		pause();
		setCurrentFrameIndex(currentFrame + 1);
	}
	
	/**
	 * Gets the current frame rate for which frames are presented.
	 * @return The current frame rate for which frames are presented.
	 */
	public double getPresentationFramesPerSecond() {
		return frameRateCalculator.frequency();
	}
	
	private void updateFrameRate() {
		frameRateCalculator.tick();
		fireFrameChangedEvent();
	}	
	
	private void fireFrameChangedEvent() {
		
		double frameRate = frameRateCalculator.frequency();
		
		// Listeners are notified only when the computed frequency actually changes.
		if (frameRate != previousFrameRate) {
			previousFrameRate = frameRate;
			presentationFramesPerSecondChanged.invoke(this, EmptyArgs.getInstance());
		}		
	}		
	
	private void resetFrameRate() {
		frameRateCalculator.reset();
		fireFrameChangedEvent();
	}
	
	/**
	 * Handles when the list of available frames in a cinematic changes.
	 */
	private class OnFrameCatalogUpdated implements EventHandler<ValueChangedEventArgs> {			
		public void invoke(Object sender, ValueChangedEventArgs e) {
			
			// Frames already in the map keep their entries, including fetched data. Only new
			// indices get a Frame built from the catalog.
			Element framesElement = framework.getState().getStateManager().getTree(cinematicPath + "/Frames");
			
			// Enumerate through the frames in the cinematic and add them to our dictionary.
			int index = 0;			
			for (Element frameElement : (List<Element>)framesElement.getChildren("Frame")) {
				
				if (!frames.containsKey(index)) {
				
					String id = XmlUtility.getText(frameElement, "Id");
					frameIndex.put(id, index);
					String mimeType = XmlUtility.getTextAs(String.class, frameElement, "MimeType", "image/jpeg");
					// An absent EncodingQuality becomes -1, and an absent MimeType defaults to
					// JPEG.
					int encodingQuality = XmlUtility.getTextAs(Integer.class, frameElement, "EncodingQuality", -1);
					double deltaT = XmlUtility.getTextAs(Double.class, frameElement, "DeltaT", 0.0);
				
					Frame frame = new Frame(index, id, mimeType, encodingQuality, deltaT);
					frames.put(index, frame);
				}
				index++;
			}		
		
			// The frame count is the number of Frame children in the catalog, which also sets the
			// range used by wrapIndex.
			frameCount = index;
			frameCountChanged.invoke(this, EmptyArgs.getInstance());
			
			//Start playing if we were waiting on frames to come.													
			if (frameRequested.size() == 0) {
				// Begin fetching frames to fill up the buffer.
				setState(CinematicState.Playing);
				fetchFrames();
			}
		}
	}			
	
	/**
	 * Handles a new maximum number of frames.
	 */
	private class OnMaxFramesChanged implements EventHandler<ValueChangedEventArgs> {	
		public void invoke(Object sender, ValueChangedEventArgs e) {
			// A missing MaxFrames value reads as 0.
			maxFrameCount = framework.getState().getStateManager().getValueAs(Integer.class, cinematicPath + "/MaxFrames", 0);
			maxFrameCountChanged.invoke(this, EmptyArgs.getInstance());
		}
	}	
}
