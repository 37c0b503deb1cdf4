/*
 * Mirrors this client's collaboration data into the framework's shared XML state and turns changes
 * in that state into events. The constructor hooks the web client's connection event, which
 * records the session id, and the framework's state-initialized event, where
 * IsStateInitializedHandler builds this session's paths, pushes cached user info and color,
 * registers state listeners and only then sets isInitialized. The inner listener classes forward
 * state changes to the public multicast handlers through UiDispatcherUtil. Acetate markup is
 * stored under view, session, markup type and instance, and each write stamps a fresh random
 * UpdateFlag under the view so watchers see a change.
 */
package calrinor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.CalriNorColor;
import calrinor.CalriNorKnownColor;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;
import calrinor.xml.XmlUtility;

/**
 * Publishes this client's collaboration data (user info, default color, acetate markup) into the
 * shared application state under /CalriNor/Collaboration, and raises events when the shared copies
 * change. Most members throw IllegalStateException until the framework reports its state as
 * initialized.
 */
public class CollaborationManager
{
	/**
	 * Root of all collaboration state; session, owner, view and per-session paths are all built by
	 * appending to it.
	 */
	private static final String AppStateRoot = "/CalriNor/Collaboration";

	/**
	 * Each child element's name encodes one session id; getActiveSessions reads them and
	 * onSessionsChanged is registered on child changes here.
	 */
	private static final String SessionsRoot = AppStateRoot + "/Sessions";

	/**
	 * Holds the owning session's UUID as a value; getOwnerSession reads it and
	 * onOwnerSessionChanged listens on it.
	 */
	private static final String OwnerSessionPath = AppStateRoot + "/OwnerSession";

	private static final String UserInfoElementName = "UserInfo";

	/**
	 * Appended to a session root to reach that session's user info, as in AppStateRoot + session
	 * element name + "/UserInfo".
	 */
	private static final String UserInfoElementPath = "/" + UserInfoElementName;

	/**
	 * Local copy of this session's color; null until set or parsed, in which case getDefaultColor
	 * reports Black. Both setDefaultColor and the state listener assign it under syncRoot.
	 */
	private CalriNorColor defaultColor;

	/**
	 * State path of this session's DefaultColor value; it stays null until state initializes,
	 * which keeps updateDefaultColorAppState from writing before then.
	 */
	private String defaultColorRootName;

	private final static String ViewsRoot = AppStateRoot + "/Views";

	/**
	 * Set at the end of initialization; cleared when state uninitializes or the web client reports
	 * it is disconnected.
	 */
	private boolean isInitialized;

	/**
	 * This session's element path, computed from sessionId each time state initializes.
	 */
	private String localSessionRootName;

	private final Logger log = LoggerFactory.getLogger(CollaborationManager.class);

	/**
	 * Lock for defaultColor assignments made by setDefaultColor and by OnDefaultColorValueChanged.
	 */
	private final Object syncRoot = new Object();

	/**
	 * EmptyUUID until the web client reports connected, then that client's session id;
	 * initialization builds every per-session path from it.
	 */
	private UUID sessionId = UUIDUtil.EmptyUUID;

	/**
	 * Cached local user info; getUserInfo creates it on demand and setUserInfo replaces it and
	 * mirrors it to state.
	 */
	private Element userInfo;

	/**
	 * State path where userInfo is mirrored; null until initialization.
	 */
	private String userInfoRootName;

	/**
	 * Constructs an instance of {@link calrinor.client.CollaborationManager CollaborationManager}
	 *
	 * @param framework
	 *            The framework that is driving application state changes.
	 */
	CollaborationManager(Framework framework)
	{
		if (framework == null)
		{
			throw new IllegalArgumentException("framework cannot be null");
		}

		this.framework = framework;

		// A connect takes the client's session id; a disconnect only clears isInitialized, without
		// removing state listeners or raising isInitializedChanged.
		framework.getWebClient().addConnectedChangedHandler(new EventHandler<EmptyArgs>()
		{
			@Override
			public void invoke(Object source, EmptyArgs args)
			{
				if (framework.getWebClient().isConnected())
				{
					CollaborationManager.this.sessionId = framework.getWebClient().getSessionId();
				}
				else
				{
					CollaborationManager.this.isInitialized = false;
				}
			}
		});
		// The rest of the setup waits for this event; see IsStateInitializedHandler.
		framework.addIsStateInitializedHandler(new IsStateInitializedHandler());

		// Each state-side listener below is paired with the public multicast handler it forwards
		// to.
		this.onSessionsChanged = new OnSessionsChanged();
		this.sessionsChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

		this.onOwnerSessionChanged = new OnOwnerSessionChanged();
		this.ownerSessionChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

		this.onUserInfoChanged = new OnUserInfoChanged();
		this.userInfoChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

		this.onDefaultColorValueChanged = new OnDefaultColorValueChanged();
		this.defaultColorChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

		this.isInitializedChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
	}

	/**
	 * Writes the whole cached tree when state is initialized; before that the write is skipped and
	 * IsStateInitializedHandler pushes the cache later.
	 */
	private void updateUserInfoAppState()
	{
		if (framework.isStateInitialized())
		{
			framework.getState().getStateManager().setTree(userInfoRootName, userInfo);
		}
	}

	/**
	 * All three conditions must hold; a skipped write is made up when initialization calls this
	 * method.
	 */
	private void updateDefaultColorAppState()
	{
		if (defaultColorRootName != null && defaultColor != null && framework.isStateInitialized())
		{
			framework.getState().setValue(defaultColorRootName, defaultColor.toString());
		}
	}

	/**
	 * Parses each child name under Sessions and keeps only ids that are not EmptyUUID, in child
	 * order. Unlike most getters it does not check isInitialized.
	 */
	public List<UUID> getActiveSessions()
	{
		List<UUID> sessions = new ArrayList<UUID>();

		Element sessionsElem = framework.getState().getStateManager().getTree(CollaborationManager.SessionsRoot);
		for (Element session : (List<Element>)sessionsElem.getChildren())
		{
			final UUID sessionId = XmlUtility.getSessionId(session.getName());
			if (!sessionId.equals(UUIDUtil.EmptyUUID))
			{
				sessions.add(sessionId);
			}
		}

		return sessions;
	}

	/**
	 * Edits the cached element in place (creating it if absent), so after this call getUserInfo
	 * returns the same updated instance.
	 */
	public void updateUserInfo(String key, String value)
	{
		final Element root = getUserInfo();
		XmlUtility.setText(root, key, value);

		userInfo = null; // Clear the cached user info so setUserInfo treats root as a change
		setUserInfo(root);
	}

	/**
	 * For an unescaped name, e.g. "Map", the result is ViewsRoot + "/" + encoded "Map" +
	 * "/UpdateFlag".
	 */
	public static String getViewUpdateBroadcastPath(String viewName, boolean isNameEscaped)
	{
		return getViewRootName(viewName, isNameEscaped) + "/UpdateFlag";
	}

	private void broadcastViewUpdates(String viewName, boolean isNameEscaped)
	{
		// A random UUID makes each write differ from the last, so every call shows up as a value
		// change to anyone watching the flag.
		framework.getState().setValue(getViewUpdateBroadcastPath(viewName, isNameEscaped), UUID.randomUUID().toString());
	}

	private static String getViewRootName(String viewName, boolean isNameEscaped)
	{
		// Pass isNameEscaped true only for names already in element form, such as names read back
		// from child elements; otherwise the name is encoded here.
		return CollaborationManager.ViewsRoot + "/" + (!isNameEscaped ? XmlUtility.encodeElementName(viewName) : viewName);
	}

	///
	// Events
	///

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> sessionsChangedHandler;

	public void addSessionsChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.sessionsChangedHandler.add(handler);
	}

	public void removeSessionsChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.sessionsChangedHandler.remove(handler);
	}

	/**
	 * Registered on child changes of SessionsRoot during initialization.
	 */
	private final EventHandler<ValueChangedEventArgs> onSessionsChanged;

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> ownerSessionChangedHandler;

	public void addOwnerSessionChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.ownerSessionChangedHandler.add(handler);
	}

	public void removeOwnerSessionChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.ownerSessionChangedHandler.remove(handler);
	}

	private final EventHandler<ValueChangedEventArgs> onOwnerSessionChanged;

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> userInfoChangedHandler;

	public void addUserInfoChangedHandler(EventHandler<EmptyArgs> handler)
	{
		userInfoChangedHandler.add(handler);
	}

	public void removeUserInfoChangedHandler(EventHandler<EmptyArgs> handler)
	{
		userInfoChangedHandler.remove(handler);
	}

	private final EventHandler<ValueChangedEventArgs> onUserInfoChanged;

	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> defaultColorChangedHandler;

	public void addDefaultColorChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.defaultColorChangedHandler.add(handler);
	}

	public void removeDefaultColorChangedHandler(EventHandler<EmptyArgs> handler)
	{
		this.defaultColorChangedHandler.remove(handler);
	}

	private final EventHandler<ValueChangedEventArgs> onDefaultColorValueChanged;

	/**
	 * Raised both when initialization completes and when state becomes uninitialized.
	 */
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> isInitializedChangedHandler;

	public void addIsInitializedChangedHandler(EventHandler<EmptyArgs> handler)
	{
		isInitializedChangedHandler.add(handler);
	}

	public void removeIsInitializedChangedHandler(EventHandler<EmptyArgs> handler)
	{
		isInitializedChangedHandler.remove(handler);
	}

	///
	// Properties
	///

	private final Framework framework;

	public Framework getFramework()
	{
		return framework;
	}

	public UUID getSessionId()
	{
		return this.sessionId;
	}

	public boolean isInitialized()
	{
		return isInitialized;
	}

	/**
	 * Never returns null; callers get the cached instance itself, so edits to it change the cache.
	 */
	public Element getUserInfo()
	{
		if (userInfo == null)
		{
			userInfo = new Element(UserInfoElementName);
		}
		return userInfo;
	}

	public void setUserInfo(Element value)
	{
		// A null value throws NullPointerException here. An equal value does nothing; otherwise
		// the cache is replaced, written to state and userInfoChanged is raised synchronously.
		if (!value.equals(userInfo))
		{
			userInfo = value;
			updateUserInfoAppState();

			UiDispatcherUtil.invoke(userInfoChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	public UUID getOwnerSession()
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		// An absent value yields EmptyUUID.
		return framework.getState().getStateManager().getValueAs(UUID.class, OwnerSessionPath, UUIDUtil.EmptyUUID);
	}

	private String getMarkupVisiblePath(UUID sessionId)
	{
		// Per-session flag path: AppStateRoot + session element name + "/MarkupVisible".
		return AppStateRoot + XmlUtility.getSessionElementName(sessionId) + "/MarkupVisible";
	}

	public boolean getMarkupVisible(UUID sessionId)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		// An absent flag reads as false, so startAcetateMarkup for such a session returns
		// EmptyUUID.
		return framework.getState().getStateManager().getValueAs(Boolean.class, getMarkupVisiblePath(sessionId), false).booleanValue();
	}

	public void setMarkupVisible(UUID sessionId, boolean markupVisible)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		// The flag is written first; then every view under ViewsRoot gets a new UpdateFlag while
		// the state lock is held. View names come from child element names, so they are passed as
		// already escaped.
		framework.getState().getStateManager().setValue(getMarkupVisiblePath(sessionId), markupVisible);

		// Broadcast that all views have updated markup
		XmlStateLock lock = framework.getState().acquireLock();
		try
		{
			Element views = lock.getTree(ViewsRoot);
			for (Element view : (List<Element>)views.getChildren())
			{
				broadcastViewUpdates(view.getName(), true);
			}
		}
		finally
		{
			lock.release();
		}
	}

	public CalriNorColor getDefaultColor()
	{
		// The Black fallback is returned but not stored.
		return this.defaultColor != null ? this.defaultColor : CalriNorColor.fromKnownColor(CalriNorKnownColor.Black);
	}

	public void setDefaultColor(CalriNorColor defaultColor)
	{
		// A null argument throws NullPointerException. The field is set under syncRoot, then
		// written to state, and the change event is queued with beginInvoke instead of raised
		// synchronously.
		if (!defaultColor.equals(this.defaultColor))
		{
			synchronized (syncRoot)
			{
				this.defaultColor = defaultColor;
			}
			updateDefaultColorAppState();

			UiDispatcherUtil.beginInvoke(defaultColorChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	public Element getSessionCollaborationInfo(UUID sessionId)
	{
		if (sessionId.equals(UUIDUtil.EmptyUUID))
		{
			throw new IllegalArgumentException("Invalid sessionId " + sessionId.toString());
		}
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}

		final String sessionRootName = AppStateRoot + XmlUtility.getSessionElementName(sessionId);
		// Callers in this class treat a null result as meaning the session has no collaboration
		// info.
		return framework.getState().getStateManager().getElement(sessionRootName, false);
	}

	public CalriNorColor getSessionDefaultColor(UUID sessionId)
	{
		if (sessionId.equals(UUIDUtil.EmptyUUID))
		{
			throw new IllegalArgumentException("Invalid sessionId " + sessionId.toString());
		}
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}

		CalriNorColor color;
		final Element sessionInfo = getSessionCollaborationInfo(sessionId);
		// No session info gives Transparent; a DefaultColor that fails to parse gives Red;
		// otherwise the parsed color.
		if (sessionInfo == null)
		{
			color = CalriNorColor.fromKnownColor(CalriNorKnownColor.Transparent);
		}
		else
		{
			final String colorString = XmlUtility.getText(sessionInfo, "DefaultColor");
			try
			{
				color = CalriNorColor.parseColor(colorString);
			}
			catch (Exception e)
			{
				color = CalriNorColor.fromKnownColor(CalriNorKnownColor.Red);
			}
		}

		return color;
	}

	public Element getSessionUserInfo(UUID sessionId)
	{
		if (sessionId.equals(UUIDUtil.EmptyUUID))
		{
			throw new IllegalArgumentException("Invalid sessionId " + sessionId.toString());
		}
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}

		Element userInfo = null;
		final Element sessionInfo = getSessionCollaborationInfo(sessionId);
		if (sessionInfo != null)
		{
			// Null when either the session element or its UserInfo child is absent.
			userInfo = sessionInfo.getChild(UserInfoElementName);
		}

		return userInfo;
	}

	public void setSessionUserInfo(UUID sessionId, Element userInfo)
	{
		if (sessionId.equals(UUIDUtil.EmptyUUID))
		{
			throw new IllegalArgumentException("Invalid sessionId " + sessionId.toString());
		}
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}

		// Writes any session's UserInfo subtree, not only this client's.
		final String sessionUserInfoRootName = AppStateRoot + XmlUtility.getSessionElementName(sessionId) + UserInfoElementPath;
		framework.getState().getStateManager().setTree(sessionUserInfoRootName, userInfo);
	}

	public Element getViewCollaborationInfo(String viewName)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}

		final String viewRootName = getViewRootName(viewName, false);
		// The view name is encoded before lookup, so pass the plain name.
		return framework.getState().getStateManager().getTree(viewRootName);
	}

	public void setViewCollaborationInfo(String viewName, Element info)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}

		final String viewRootName = getViewRootName(viewName, false);
		framework.getState().getStateManager().setTree(viewRootName, info);
	}

	/**
	 * Streams on the tree: /CalriNor/Collaboration/Views/$ViewName$/$SessionName$
	 */
	private static String getMarkupViewPath(String viewName, UUID sessionId)
	{
		if (StringUtil.isNullOrEmpty(viewName))
		{
			throw new IllegalArgumentException("viewName may not be null or empty");
		}

		return String.format("%s%s", getViewRootName(viewName, false), XmlUtility.getSessionElementName(sessionId));
	}

	/**
	 * Streams on the tree: /CalriNor/Collaboration/Views/$ViewName$/$SessionName$/$MarkupType$
	 */
	private static String getMarkupTypePath(String viewName, UUID sessionId, String markupType)
	{
		if (StringUtil.isNullOrEmpty(viewName))
		{
			throw new IllegalArgumentException("viewName may not be null or empty");
		}

		if (StringUtil.isNullOrEmpty(markupType))
		{
			throw new IllegalArgumentException("markupType may not be null or empty");
		}

		return String.format("%s%s/%s", getViewRootName(viewName, false), XmlUtility.getSessionElementName(sessionId), markupType);
	}

	/**
	 * Streams on the tree: /CalriNor/Collaboration/Views/$ViewName$/$SessionName$/$MarkupType$/$InstanceId$
	 */
	private static String getMarkupInstancePath(String viewName, UUID sessionId, String markupType, UUID instanceId)
	{
		if (StringUtil.isNullOrEmpty(viewName))
		{
			throw new IllegalArgumentException("viewName may not be null or empty");
		}

		if (StringUtil.isNullOrEmpty(markupType))
		{
			throw new IllegalArgumentException("markupType may not be null or empty");
		}

		// The instance element is named "_" followed by the UUID string; getInstanceIdFromElement
		// reads it back.
		return String.format("%s%s/%s/_%s", getViewRootName(viewName, false), XmlUtility.getSessionElementName(sessionId), markupType,
				instanceId);
	}

	/**
	 * Returns the UUID after a leading "_" in the element's name, or EmptyUUID when there is no
	 * "_" or the rest does not parse; e.g. "_" + a valid UUID string gives that UUID, "Line" gives
	 * EmptyUUID.
	 */
	public static UUID getInstanceIdFromElement(Element element)
	{
		if (element == null)
		{
			throw new IllegalArgumentException("element cannot be null");
		}

		final String instanceName = element.getName();

		if (instanceName.charAt(0) == '_')
		{
			try
			{
				return UUID.fromString(instanceName.substring(1));
			}
			catch (Throwable e)
			{
			}
		}
		return UUIDUtil.EmptyUUID;
	}

	/**
	 * Returns EmptyUUID without writing when this session's markup flag is false. Otherwise it
	 * reuses the last instance of the type when newInstance is false and one exists, else a new
	 * random id, replaces that instance's content with a copy of markup, and broadcasts a view
	 * update.
	 */
	public UUID startAcetateMarkup(String viewName, String markupType, Element markup, boolean newInstance)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}

		if (!this.getMarkupVisible(sessionId))
		{
			return UUIDUtil.EmptyUUID;
		}
		UUID instanceId = null;

		XmlStateManager stateManager = framework.getState().getStateManager();
		if (!newInstance)
		{
			// We are going to try to reuse the instance that was created latest, so get all of the instance elements
			// under the markup type
			final String markupTypePath = getMarkupTypePath(viewName, sessionId, markupType);
			final Element type = stateManager.getTree(markupTypePath);

			final List<Element> children = type.getChildren();

			// Find the instance that was created latest, and use that one
			Element last = null;
			final int size = children.size();
			if (size > 0)
			{
				// Children are taken in document order, so the last child counts as the latest
				// instance.
				last = children.get(size - 1);
			}
			// Now get the instance ID from the selected element
			if (last != null)
			{
				instanceId = getInstanceIdFromElement(last);
			}
		}
		if (instanceId == null)
		{
			instanceId = UUID.randomUUID();
		}

		final String instancePath = getMarkupInstancePath(viewName, sessionId, markupType, instanceId);
		final Element instance = stateManager.getTree(instancePath);
		// Old content is removed first, so the instance holds only the new markup, or nothing when
		// markup is null.
		instance.removeContent();
		if (markup != null)
		{
			// A JDOM element may have only one parent, so a clone is added and the caller's
			// element stays unattached.
			instance.addContent((Element)markup.clone());
		}
		stateManager.setTree(instancePath, instance);

		broadcastViewUpdates(viewName, false);
		return instanceId;
	}

	/**
	 * Unlike startAcetateMarkup, the instance must already exist and the visibility flag is not
	 * consulted.
	 */
	public void updateAcetateMarkup(String viewName, String markupType, UUID instanceId, Element markup)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		if (instanceId.equals(UUIDUtil.EmptyUUID))
		{
			throw new IllegalArgumentException("instanceId is invalid");
		}

		final String instancePath = getMarkupInstancePath(viewName, sessionId, markupType, instanceId);
		XmlStateManager stateManager = framework.getState().getStateManager();
		// With false the lookup returns null for a missing instance instead of creating it, which
		// the next check relies on.
		final Element instance = stateManager.getTree(instancePath, false);
		if (instance == null)
		{
			throw new IllegalArgumentException("The specified markup instance does not exist");
		}
		instance.removeContent();
		if (markup != null)
		{
			instance.addContent((Element)markup.clone());
		}
		stateManager.setTree(instancePath, instance);
		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes one instance of this session's markup in the view.
	 */
	public void removeAcetateMarkup(String viewName, String markupType, UUID instanceId)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}

		final String instancePath = getMarkupInstancePath(viewName, sessionId, markupType, instanceId);
		framework.getState().getStateManager().deleteTree(instancePath);

		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes every instance of the markup type for this session in the view; there is no
	 * initialization check here.
	 */
	public void removeAcetateMarkup(String viewName, String markupType)
	{
		final String markupTypePath = getMarkupTypePath(viewName, sessionId, markupType);
		framework.getState().getStateManager().deleteTree(markupTypePath);

		broadcastViewUpdates(viewName, false);
	}

	public void removeAcetateMarkup(String viewName)
	{
		removeAcetateMarkup(viewName, sessionId);

		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes the given session's whole markup subtree in one view.
	 */
	public void removeAcetateMarkup(String viewName, UUID sessionId)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}

		final String markupViewPath = getMarkupViewPath(viewName, sessionId);
		framework.getState().getStateManager().deleteTree(markupViewPath);

		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes the session's markup from every view under the state lock, broadcasting an update
	 * per view using the escaped names read from the children.
	 */
	public void removeAcetateMarkup(UUID sessionId)
	{
		if (!isInitialized())
		{
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}

		XmlStateLock lock = framework.getState().acquireLock();
		try
		{
			XmlStateManager stateManager = framework.getState().getStateManager();
			Element views = stateManager.getTree(ViewsRoot);
			for (Element view : (List<Element>)views.getChildren())
			{
				final String escapedViewName = view.getName();
				final String sessionName = XmlUtility.getSessionElementName(sessionId);
				final String sessionPath = String.format("%s%s", getViewRootName(escapedViewName, true), sessionName);
				stateManager.deleteTree(sessionPath);
				broadcastViewUpdates(escapedViewName, true);
			}
		}
		finally
		{
			lock.release();
		}
	}

	///
	// Event listeners
	///

	private class IsStateInitializedHandler implements EventHandler<EmptyArgs>
	{
		/**
		 * Runs on every change of the framework's state-initialized flag, setting up or tearing
		 * down as the flag says.
		 */
		@Override
		public void invoke(Object sender, EmptyArgs e)
		{
			if (framework.isStateInitialized())
			{
				// Uses whatever sessionId holds now; EmptyUUID if the client has not connected
				// yet.
				localSessionRootName = CollaborationManager.AppStateRoot + XmlUtility.getSessionElementName(sessionId);
				XmlStateManager stateManager = framework.getState().getStateManager();

				userInfoRootName = localSessionRootName + UserInfoElementPath;
				// With no local cache the stored tree is adopted and republished through
				// setUserInfo, which also raises userInfoChanged; a cache made before
				// initialization is pushed to state instead.
				if (userInfo == null)
				{
					setUserInfo(stateManager.getTree(userInfoRootName));
				}
				else
				{
					updateUserInfoAppState();
				}

				defaultColorRootName = localSessionRootName + "/DefaultColor";
				try
				{
					// A parse failure is logged and leaves defaultColor unchanged; the call below
					// then writes any local color back to state.
					defaultColor = CalriNorColor.parseColor(framework.getState().getStateManager().getValue(defaultColorRootName));
				}
				catch (Throwable t)
				{
					log.error("Unable to parse default color", t);
				}

				stateManager.addValueChangedHandler(defaultColorRootName, onDefaultColorValueChanged);

				updateDefaultColorAppState();

				stateManager.addChildChangedHandler(SessionsRoot, onSessionsChanged);
				stateManager.addValueChangedHandler(OwnerSessionPath, onOwnerSessionChanged);
				stateManager.addChildChangedHandler(userInfoRootName, onUserInfoChanged);

				// Set only after the listeners are registered, so handlers of the initialized
				// event see a ready manager.
				isInitialized = true;
				UiDispatcherUtil.invoke(isInitializedChangedHandler, this, EmptyArgs.getInstance());
			}
			else
			{
				isInitialized = false;
				final XmlStateManager stateManager = framework.getState().getStateManager();
				// A null path means initialization never ran, so no color listener was added.
				if (defaultColorRootName != null)
				{
					stateManager.removeValueChangedHandler(defaultColorRootName, onDefaultColorValueChanged);
				}
				stateManager.removeChildChangedHandler(SessionsRoot, onSessionsChanged);
				stateManager.removeValueChangedHandler(OwnerSessionPath, onOwnerSessionChanged);

				UiDispatcherUtil.invoke(isInitializedChangedHandler, this, EmptyArgs.getInstance());
			}
		}
	}

	private class OnSessionsChanged implements EventHandler<ValueChangedEventArgs>
	{
		@Override
		public void invoke(Object sender, ValueChangedEventArgs args)
		{
			// The sender passed on is this listener object, not the manager.
			UiDispatcherUtil.invoke(sessionsChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	private class OnOwnerSessionChanged implements EventHandler<ValueChangedEventArgs>
	{
		@Override
		public void invoke(Object sender, ValueChangedEventArgs args)
		{
			UiDispatcherUtil.invoke(ownerSessionChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	private class OnUserInfoChanged implements EventHandler<ValueChangedEventArgs>
	{
		@Override
		public void invoke(Object sender, ValueChangedEventArgs args)
		{
			UiDispatcherUtil.invoke(userInfoChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	private class OnDefaultColorValueChanged implements EventHandler<ValueChangedEventArgs>
	{
		@Override
		public void invoke(Object sender, ValueChangedEventArgs e)
		{
			// Null values are ignored; the new color is compared and stored under syncRoot, and
			// the event is raised outside the lock only when it changed. Nothing is written back
			// to state.
			if (e.getNewValue() != null)
			{
				try
				{
					CalriNorColor color = CalriNorColor.parseColor(e.getNewValue());
					boolean changed = false;

					synchronized (syncRoot)
					{
						if (!color.equals(defaultColor))
						{
							defaultColor = color;
							changed = true;
						}
					}

					if (changed)
					{
						UiDispatcherUtil.invoke(CollaborationManager.this.defaultColorChangedHandler, this, EmptyArgs.getInstance());
					}
				}
				catch (Exception ex)
				{
					log.error("Unable to parse default color " + e.getNewValue());
				}
			}
		}
	}
}
