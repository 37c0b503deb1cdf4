package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.client.CollaborationManager;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.UUIDUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * Provide common/base functionality for acetate tools
 */
public abstract class AcetateToolBase implements AcetateTool, PendingMarkupProvider
{
  private CollaborationManager collaborationManager;
  private Element pendingMarkup;
  private ViewProxy view;
  private final ToolDrawObjectCache drawObjectCache = new ToolDrawObjectCache();

  /**
   * Create a new acetate tool
   */
  protected AcetateToolBase()
  {
    // prevent external instantiation
  }

  /**
   * Gets the markup type associated with this tool
   * @return The markup type of this tool
   */
  public abstract String getMarkupType();

  /**
   * Gets a value indicating whether this tool is deactivated immediately after it has been activated
   * @return True if this tool is deactivated immediately after activation, otherwise false. Default is false.
   */
  @Override
  public boolean isOneShot()
  {
    return false;
  }

  /**
   * Gets a value indicating whether this tool is mutually exclusive to other tools
   * @return True if mutually exclusive, otherwise false
   */
  @Override
  public boolean isMutuallyExclusive()
  {
    return false;
  }

  /**
   * Cancel any pending actions initiated by this tool
   */
  @Override
  public void cancelMode()
  {
    // Purposely empty
  }

  /*
   * (non-Javadoc)
   * @see calrinor.client.collaboration.PendingMarkupProvider#updatePendingMarkup()
   */
  @Override
  public void updatePendingMarkup()
  {
    if (null != this.pendingMarkup)
    {
      // Only the latest pending element is sent; earlier updates made through updateMarkup since
      // the last flush are replaced, not queued.
      this.collaborationManager.updateAcetateMarkup(this.view.getViewName(), this.getMarkupType(), this.markupInstanceId, this.pendingMarkup);
      this.pendingMarkup = null;
    }
  }

  /**
   * Gets a value indicating whether a markup instance has been started
   * @return True if a markup instance has been started, otherwise false
   */
  protected boolean isMarkupInstanceStarted()
  {
    // The empty UUID marks "no instance"; finishMarkup and removeMarkup reset to it.
    return !this.markupInstanceId.equals(UUIDUtil.EmptyUUID);
  }

  /**
   * Holds the instance id returned by startAcetateMarkup, or the empty UUID when no instance is in
   * progress.
   */
  private UUID markupInstanceId = UUIDUtil.EmptyUUID;

  /**
   * Starts a markup instance
   * @param initialMarkup The initial markup, or null to indicate that an instance is being started
   * without any initial markup.
   * @param forceNewInstance Whether or not a markup instance should be forced.
   */
  protected void startMarkup(final Element initialMarkup, final boolean forceNewInstance)
  {
    UiDispatcherUtil.verifyAccess();

    // Any pending markup from an earlier instance is discarded, not flushed, when a new instance
    // starts.
    this.markupInstanceId = this.collaborationManager.startAcetateMarkup(
      this.view.getViewName(),
      this.getMarkupType(),
      initialMarkup,
      forceNewInstance);
    this.pendingMarkup = null;
  }

  /**
   * Finish a markup instance
   * @param markup The final markup
   */
  protected void finishMarkup(final Element markup)
  {
    // Throws before the dispatcher check, so calling without a started instance fails the same way
    // on any thread.
    if (this.markupInstanceId.equals(UUIDUtil.EmptyUUID))
    {
      throw new IllegalStateException("A markup instance has not been started");
    }

    UiDispatcherUtil.verifyAccess();

    this.collaborationManager.updateAcetateMarkup(this.getViewName(), this.getMarkupType(), this.markupInstanceId, markup);
    // Clearing the id ends the instance; a later updateMarkup or finishMarkup throws until
    // startMarkup is called again.
    this.markupInstanceId = UUIDUtil.EmptyUUID;
    this.pendingMarkup = null;
  }

  /**
   * Remove acetate markup
   */
  protected void removeMarkup()
  {
    UiDispatcherUtil.verifyAccess();

    // Removing with no started instance does nothing, unlike finishMarkup and updateMarkup, which
    // throw.
    if (!this.markupInstanceId.equals(UUIDUtil.EmptyUUID))
    {
      this.collaborationManager.removeAcetateMarkup(this.getViewName(), this.getMarkupType(), this.markupInstanceId);
      this.markupInstanceId = UUIDUtil.EmptyUUID;
      this.pendingMarkup = null;
    }
  }

  /**
   * Update the markup
   * @param markup The update to be applied to the pending markup
   */
  protected void updateMarkup(final Element markup)
  {
    if (this.markupInstanceId.equals(UUIDUtil.EmptyUUID))
    {
      throw new IllegalStateException("A markup instance has not been started.");
    }

    UiDispatcherUtil.verifyAccess();

    // Only stored here; it is sent later by updatePendingMarkup, on the toolset timer or on
    // deactivate.
    this.pendingMarkup = markup;
  }

  /**
   * Returns a ToolDrawObjectCache use to store draw objects associated with this AcetateTool
   * across draw calls
   * @return The cache
   */
  protected ToolDrawObjectCache getDrawObjectCache()
  {
    return this.drawObjectCache;
  }

  /**
   * Gets the collaboration manager to which this tool is currently attached
   * @return The collaboration manager to which this tool is currently attached
   */
  protected CollaborationManager getCollaborationManager()
  {
    return this.collaborationManager;
  }

  /**
   * Gets the view to which this tool is currently attached
   * @return The currently attached view
   */
  protected ViewProxy getView()
  {
    return this.view;
  }

  /**
   * Gets the name of the view to which this tool is currently attached
   * @return The name of the view to which this tool is currently attached, or null
   * if it is not attached to a view
   */
  protected String getViewName()
  {
    return (null == this.view ? null : this.view.getViewName());
  }

  /**
   * Gets a value indicating whether markup can be generated
   * @return True if markup can be generated, otherwise false
   */
  protected boolean canGenerateMarkup()
  {
    return (null == this.collaborationManager ? false : this.collaborationManager.isInitialized());
  }

  /*
   * (non-Javadoc)
   * @see calrinor.client.collaboration.AcetateTool#activate(calrinor.client.ViewProxy)
   */
  @Override
  public void activate(final ViewProxy view)
  {
    // A tool is bound to at most one view at a time; deactivate must clear both fields before
    // activate is called again.
    if (null != this.view || null != this.collaborationManager)
    {
      throw new IllegalStateException("This tool was not deactivated prior to activation");
    }

    // A null view leaves the tool unbound with no handlers, and onActivated is not called.
    if (null != view)
    {
      this.view = view;
      this.collaborationManager = view.getFramework().getCollaborationManager();
      this.collaborationManager.addIsInitializedChangedHandler(this.onCollaborationIsInitializedChanged);
      view.addIsViewConnectedChangedHandler(this.onIsViewConnectedChanged);
      view.addMouseEventQueuedHandler(this.onViewMouseEventQueued);
      view.addKeyboardEventQueuedHandler(this.onViewKeyboardEventQueued);

      // onActivated runs now only if both conditions already hold; otherwise the change handlers
      // call it later.
      if (this.collaborationManager.isInitialized() && view.isViewConnected())
      {
        this.onActivated();
      }
    }
  }

  /**
   * Called when the tool is activated and the collaboration manager has been initialized and the view is connected
   */
  protected void onActivated()
  {
    // Purposely empty
  }

  /**
   * Called when the tool is deactivated, the collaboration manager is deinitialized, or the view is deactivated
   */
  protected void onDeactivated()
  {
    // Purposely empty
  }

  /**
   * Called when a mouse event occurs in the connected view
   * @param e The event data
   */
  protected void onViewMouseEvent(final CalriNorMouseEventArgs e)
  {
    // Purposely empty
  }

  /**
   * Called when a keyboard event occurs in the connected view
   * @param e The event data
   */
  protected void onViewKeyboardEvent(final CalriNorKeyboardEventArgs e)
  {
    // Purposely empty
  }

  /*
   * (non-Javadoc)
   * @see calrinor.client.collaboration.AcetateTool#deactivate(calrinor.client.ViewProxy)
   */
  @Override
  public void deactivate(final ViewProxy view)
  {
    // The view passed in must be the one given to activate, including null for a tool that was
    // activated with null.
    if (this.view != view)
    {
      throw new IllegalStateException("This view is not active");
    }

    if (null != this.view)
    {
      // Pending markup is flushed while view and manager are still set, since updatePendingMarkup
      // needs both.
      this.updatePendingMarkup();
      this.view.removeMouseEventQueuedHandler(this.onViewMouseEventQueued);
      this.view.removeKeyboardEventQueuedHandler(this.onViewKeyboardEventQueued);
      this.view.removeIsViewConnectedChangedHandler(this.onIsViewConnectedChanged);
      this.onDeactivated();
    }

    if (this.collaborationManager != null)
    {
      this.collaborationManager.removeIsInitializedChangedHandler(this.onCollaborationIsInitializedChanged);
    }

    this.view = null;
    this.collaborationManager = null;
  }

  /**
   * Called on every change of either flag, so onActivated or onDeactivated may run more than once
   * in a row.
   */
  private void updateActivationStatus()
  {
    if (this.collaborationManager.isInitialized() && this.view.isViewConnected())
    {
      this.onActivated();
    }
    else
    {
      this.onDeactivated();
    }
  }

  private final EventHandler<EmptyArgs> onCollaborationIsInitializedChanged = new EventHandler<EmptyArgs>()
  {
    @Override
    public void invoke(final Object sender, final EmptyArgs e)
    {
      AcetateToolBase.this.updateActivationStatus();
    }
  };

  private final EventHandler<EmptyArgs> onIsViewConnectedChanged = new EventHandler<EmptyArgs>()
  {
    @Override
    public void invoke(final Object sender, final EmptyArgs e)
    {
      AcetateToolBase.this.updateActivationStatus();
    }
  };

  private final EventHandler<CalriNorKeyboardEventArgs> onViewKeyboardEventQueued = new EventHandler<CalriNorKeyboardEventArgs>()
  {
    @Override
    public void invoke(final Object sender, final CalriNorKeyboardEventArgs e)
    {
      // Input is passed to subclasses only while the collaboration manager is initialized.
      if (AcetateToolBase.this.canGenerateMarkup())
      {
        AcetateToolBase.this.onViewKeyboardEvent(e);
      }
    }
  };

  private final EventHandler<CalriNorMouseEventArgs> onViewMouseEventQueued = new EventHandler<CalriNorMouseEventArgs>()
  {
    @Override
    public void invoke(final Object sender, final CalriNorMouseEventArgs e)
    {
      if (AcetateToolBase.this.canGenerateMarkup())
      {
        AcetateToolBase.this.onViewMouseEvent(e);
      }
    }
  };
}
