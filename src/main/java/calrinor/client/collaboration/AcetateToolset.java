package calrinor.client.collaboration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * Maintains a set of acetate tools and tracks which of them are activated
 */
public final class AcetateToolset
{
  /**
   * The default pending markup delay, in milliseconds
   */
  private static final long DefaultPendingMarkupDelayMillis = 100L;
  /**
   * Keyed by markup type, so at most one tool can be registered for each type.
   */
  private final Map<String, AcetateTool> registeredTools;
  /**
   * A registered tool is in either activatedTools or deactivatedTools, never both.
   */
  private final Set<AcetateTool> activatedTools;
  private final Set<AcetateTool> deactivatedTools;
  private ViewProxy activeView;

  private long pendingMarkupDelayMillis = DefaultPendingMarkupDelayMillis;
  private AcetateTool defaultTool;

  private final MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs> toolRegisteredHandler;
  private final MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs> toolUnregisteredHandler;
  private final MultiCastEventHandler<EventHandler<AcetateToolActivatingEventArgs>, AcetateToolActivatingEventArgs> toolActivatingHandler;
  private final MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs> toolActivatedHandler;
  private final MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs> toolDeactivatedHandler;
  private final MultiCastEventHandler<EventHandler<ToolsetActiveViewEventArgs>, ToolsetActiveViewEventArgs> activeViewChangedHandler;
  private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> defaultToolChangedHandler;
  private final Runnable pendingMarkupRunnable;

  /**
   * Creates a new acetate toolset
   */
  public AcetateToolset()
  {
    UiDispatcherUtil.verifyAccess();

    this.registeredTools = new HashMap<String, AcetateTool>();
    this.activatedTools = new HashSet<AcetateTool>();
    this.deactivatedTools = new HashSet<AcetateTool>();

    this.toolRegisteredHandler = new MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs>();
    this.toolUnregisteredHandler = new MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs>();
    this.toolActivatingHandler = new MultiCastEventHandler<EventHandler<AcetateToolActivatingEventArgs>, AcetateToolActivatingEventArgs>();
    this.toolActivatedHandler = new MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs>();
    this.toolDeactivatedHandler = new MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs>();
    this.activeViewChangedHandler = new MultiCastEventHandler<EventHandler<ToolsetActiveViewEventArgs>, ToolsetActiveViewEventArgs>();
    this.defaultToolChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

    // Flushes pending markup from every tool, then reschedules itself, so updates go out at most
    // one delay apart.
    this.pendingMarkupRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        UiDispatcherUtil.verifyAccess();

        for (AcetateTool tool : AcetateToolset.this.getTools())
        {
          if (tool instanceof PendingMarkupProvider)
          {
            ((PendingMarkupProvider) tool).updatePendingMarkup();
          }
        }

        // With a delay of 0 the loop stops; setPendingMarkupDelayMillis starts it again when a
        // positive delay is set.
        if (AcetateToolset.this.pendingMarkupDelayMillis > 0)
        {
          UiDispatcherUtil.beginInvokeDelayed(this, AcetateToolset.this.pendingMarkupDelayMillis);
        }
      }
    };

    UiDispatcherUtil.beginInvokeDelayed(this.pendingMarkupRunnable, this.pendingMarkupDelayMillis);
  }

  private static String validateTool(final AcetateTool tool)
  {
    if (null == tool)
    {
      throw new IllegalArgumentException("tool cannot be null");
    }

    // The markup type is the registry key, so a null or empty type is rejected.
    final String markupType = tool.getMarkupType();
    if (StringUtil.isNullOrEmpty(markupType))
    {
      throw new IllegalArgumentException("The specified tool has an invalid markup type");
    }

    return markupType;
  }

  void draw(final CollaborationLayer collaborationlayer, final UUID sessionId, final String markupType, final UUID instanceId, final Element markup, final CalriNorColor defaultColor)
  {
    UiDispatcherUtil.verifyAccess();

    // Markup of a type with no registered tool is silently not drawn.
    final AcetateTool tool = this.registeredTools.get(markupType);
    if (null != tool)
    {
      tool.draw(collaborationlayer, sessionId, instanceId, markup, defaultColor);
    }
  }

  /**
   * Adds a handler for the toolRegistered event, which is raised when a tool is registered.
   * @param handler The event handler
   */
  public void addToolRegisteredHandler(final EventHandler<AcetateToolEventArgs> handler)
  {
    this.toolRegisteredHandler.add(handler);
  }

  /**
   * Removes a handler previously added via addToolRegisteredHandler()
   * @param handler The event handler to remove
   */
  public void removeToolRegisteredHandler(final EventHandler<AcetateToolEventArgs> handler)
  {
    this.toolRegisteredHandler.remove(handler);
  }

  /**
   * Adds a handler for the toolUnregisteredHandler event, which is raised when a tool is unregistered.
   * @param handler The event handler
   */
  public void addToolUnregisteredHandler(final EventHandler<AcetateToolEventArgs> handler)
  {
    this.toolUnregisteredHandler.add(handler);
  }

  /**
   * Removes a handler previously added via addToolUnregisteredHandler()
   * @param handler The event handler to remove
   */
  public void removeToolUnregisteredHandler(final EventHandler<AcetateToolEventArgs> handler)
  {
    this.toolUnregisteredHandler.remove(handler);
  }

  /**
   * Adds a handler for the toolActivating event, which is raised immediately before a tool is activated.
   * @param handler The event handler
   */
  public void addToolActivatingHandler(final EventHandler<AcetateToolActivatingEventArgs> handler)
  {
    this.toolActivatingHandler.add(handler);
  }

  /**
   * Removes a handler previously added via addToolActivatingHandler()
   * @param handler The event handler to remove
   */
  public void removeToolActivatingHandler(final EventHandler<AcetateToolActivatingEventArgs> handler)
  {
    this.toolActivatingHandler.remove(handler);
  }

  /**
   * Adds a handler for the toolActivated event, which is raised immediately after a tool is activated.
   * @param handler The event handler
   */
  public void addToolActivatedHandler(final EventHandler<AcetateToolEventArgs> handler)
  {
    this.toolActivatedHandler.add(handler);
  }

  /**
   * Removes a handler previously added via addToolActivatedHandler()
   * @param handler The event handler to remove
   */
  public void removeToolActivatedHandler(final EventHandler<AcetateToolEventArgs> handler)
  {
    this.toolActivatedHandler.remove(handler);
  }

  /**
   * Adds a handler for the toolDeactivated event, which is raised immediately after a tool is deactivated.
   * @param handler The event handler
   */
  public void addToolDeactivatedHandler(final EventHandler<AcetateToolEventArgs> handler)
  {
    this.toolDeactivatedHandler.add(handler);
  }

  /**
   * Removes a handler previously added via addToolDeactivatedHandler()
   * @param handler The event handler to remove
   */
  public void removeToolDeactivatedHandler(final EventHandler<AcetateToolEventArgs> handler)
  {
    this.toolDeactivatedHandler.remove(handler);
  }

  /**
   * Adds a handler for the activeViewChanged event, which is raised when the active view is changed
   * @param handler The event handler
   */
  public void addActiveViewChangedHandler(final EventHandler<ToolsetActiveViewEventArgs> handler)
  {
    this.activeViewChangedHandler.add(handler);
  }

  /**
   * Removes a handler previously added via addActiveViewChangedHandler
   * @param handler The event handler to remove
   */
  public void removeActiveViewChangedHandler(final EventHandler<ToolsetActiveViewEventArgs> handler)
  {
    this.activeViewChangedHandler.remove(handler);
  }

  /**
   * Adds a handler for the defaultToolChanged event, which is raised when the default tool is changed
   * @param handler The event handler
   */
  public void addDefaultToolChangedHandler(final EventHandler<EmptyArgs> handler)
  {
    this.defaultToolChangedHandler.add(handler);
  }

  /**
   * Removes a handler previously added via addDefaultToolChangedHandler
   * @param handler The event handler to remove
   */
  public void removeDefaultToolChangedHandler(final EventHandler<EmptyArgs> handler)
  {
    this.defaultToolChangedHandler.remove(handler);
  }

  /**
   * Gets the registered tools
   * @return The registered tools
   */
  public Iterable<AcetateTool> getTools()
  {
    UiDispatcherUtil.verifyAccess();

    return this.registeredTools.values();
  }

  /**
   * Gets the activated tools
   * @return The activated tools
   */
  public Iterable<AcetateTool> getActivatedTools()
  {
    UiDispatcherUtil.verifyAccess();

    return this.activatedTools;
  }

  /**
   * Gets the deactivated tools
   * @return The deactivated tools
   */
  public Iterable<AcetateTool> getDeactivatedTools()
  {
    UiDispatcherUtil.verifyAccess();

    return this.deactivatedTools;
  }

  /**
   * Gets the tool that is activated whenever no other tool is active
   * @return The tool that is activated whenever no other tool is active
   */
  public AcetateTool getDefaultTool()
  {
    UiDispatcherUtil.verifyAccess();

    return this.defaultTool;
  }

  /**
   * Sets the tool that is activated whenever no other tool is active.
   * Note that if there are no active tools and a default tool is specified, the specified tool will immediately be activated
   * @param tool The tool to set as the default, or null for no default tool
   */
  public void setDefaultTool(final AcetateTool tool)
  {
    UiDispatcherUtil.verifyAccess();

    if (tool != this.defaultTool)
    {
      if (null != tool)
      {
        // A one-shot tool deactivates itself at once, and deactivateTool would then reactivate the
        // default; that would loop forever.
        if (tool.isOneShot())
        {
          throw new IllegalArgumentException("A one-shot tool cannot be set as the default tool.");
        }

        final String markupType = AcetateToolset.validateTool(tool);
        if (!this.registeredTools.containsKey(markupType))
        {
          throw new IllegalArgumentException("The specified default tool is not registered");
        }

        // Another tool registered under the same markup type is not accepted as the default.
        if (this.registeredTools.get(markupType) != tool)
        {
          throw new IllegalArgumentException("The specified default tool is not registered for its markup type");
        }
      }

      this.defaultTool = tool;

      UiDispatcherUtil.invoke(this.defaultToolChangedHandler, this, EmptyArgs.getInstance());

      // The default tool is activated only when a view is bound; with no view this waits for
      // setActiveView.
      if (this.activatedTools.size() == 0 && null != this.defaultTool && null != this.activeView)
      {
        this.activateTool(this.defaultTool);
      }
    }
  }

  /**
   * Gets the view that is currently bound to this toolset
   * @return the view that is currently bound to this toolset
   */
  public ViewProxy getActiveView()
  {
    UiDispatcherUtil.verifyAccess();

    return this.activeView;
  }

  /**
   * Sets the view that is currently bound to this toolset
   * @param activeView The view to set
   */
  public void setActiveView(final ViewProxy activeView)
  {
    UiDispatcherUtil.verifyAccess();

    if (activeView != this.activeView)
    {
      final ViewProxy oldView = this.activeView;
      this.activeView = activeView;

      // A copy is iterated because activate and deactivate may call back into the toolset and
      // change the set.
      final HashSet<AcetateTool> activatedToolsCopy = new HashSet<AcetateTool>(this.activatedTools);
      for (final AcetateTool acetateTool : activatedToolsCopy)
      {
        // NOTE: acetateTool.deactivate() must be called first so that if both the old and new view are the same
        // (e.g. setting the active view to null in order to deactivate all tools and then setting it back to the same value in order to "reactivate" the tool)
        // then the behavior is consistent with that which occurs when calling deactivate() and then activate().
        // If activate() is called first, and the target view have not changed, then the AcetateToolBase.activate() will not properly update state.
        acetateTool.deactivate(oldView);
        if (null != this.activeView)
        {
          acetateTool.activate(this.activeView);
        }
      }

      UiDispatcherUtil.invoke(this.activeViewChangedHandler, this, new ToolsetActiveViewEventArgs(oldView, this.activeView));

      // Runs after the change event so that listeners see the new view before the default tool
      // activates.
      if (this.activatedTools.size() == 0 && null != this.defaultTool && null != this.activeView)
      {
        this.activateTool(this.defaultTool);
      }
    }
  }

  /**
   * Gets the pending markup delay in milliseconds
   * @return The pending markup delay in milliseconds
   */
  public long getPendingMarkupDelayMillis()
  {
    return this.pendingMarkupDelayMillis;
  }

  /**
   * Sets the pending markup delay in milliseconds
   * @param markupDelayMillis The maximum amount of time in milliseconds before a tool positing pending markup
   * will update it with finalized markup, or 0 to disable applying pending markup until the tool becomes
   * deactivated or the toolset/view is otherwise unbound.
   * Note that disabling this setting may cause other collaborators to receive infrequent markup updates when
   * viewing the remote session
   */
  public void setPendingMarkupDelayMillis(final long markupDelayMillis)
  {
    if (markupDelayMillis < 0L)
    {
      throw new IllegalArgumentException("Pending markup delay must be greater than or equal to 0.");
    }

    // The timer is restarted only when changing from 0, because a positive delay means the
    // runnable is already rescheduling itself.
    if (this.pendingMarkupDelayMillis != markupDelayMillis)
    {
      final boolean wasDisabled = (this.pendingMarkupDelayMillis == 0L);

      this.pendingMarkupDelayMillis = markupDelayMillis;

      if (wasDisabled)
      {
        UiDispatcherUtil.beginInvokeDelayed(this.pendingMarkupRunnable, this.pendingMarkupDelayMillis);
      }
    }
  }

  /**
   * Registers a markup tool
   * @param tool The tool
   */
  public void registerTool(final AcetateTool tool)
  {
    UiDispatcherUtil.verifyAccess();

    final String markupType = AcetateToolset.validateTool(tool);
    // Registering the same tool a second time does nothing and raises no event.
    if (this.registeredTools.containsKey(markupType))
    {
      if (this.registeredTools.get(markupType) != tool)
      {
        throw new IllegalArgumentException("A tool for the markup type " + markupType + " is aready registered already");
      }
    }
    else
    {
      this.registeredTools.put(markupType, tool);
      this.deactivatedTools.add(tool);

      UiDispatcherUtil.invoke(this.toolRegisteredHandler, this, new AcetateToolEventArgs(tool));
    }
  }

  /**
   * Unregisters an markup tool and removes the acetate tool
   * @param tool The tool to unregister
   */
  public void unregisterTool(final AcetateTool tool)
  {
    UiDispatcherUtil.verifyAccess();

    final String markupType = AcetateToolset.validateTool(tool);
    // Removes by markup type, so another tool registered for that type is also dropped from the
    // registry.
    this.registeredTools.remove(markupType);

    AcetateToolEventArgs eventArgs = null;
    if (this.activatedTools.contains(tool))
    {
      this.activatedTools.remove(tool);
      tool.cancelMode();
      tool.deactivate(this.activeView);

      eventArgs = new AcetateToolEventArgs(tool);
      UiDispatcherUtil.invoke(this.toolDeactivatedHandler, this, eventArgs);
    }
    else
    {
      this.deactivatedTools.remove(tool);
    }

    // The default tool is cleared without raising defaultToolChanged.
    if (null != this.defaultTool && this.defaultTool == tool)
    {
      this.defaultTool = null;
    }

    if (null == eventArgs)
    {
      eventArgs = new AcetateToolEventArgs(tool);
    }
    UiDispatcherUtil.invoke(this.toolUnregisteredHandler, this, eventArgs);
  }

  /**
   * Gets an acetate tool
   * @param markupType The markup type of the tool to get
   * @return The AcetateTool for the specified markupType, or null if the markup type does not have a known tool
   */
  public AcetateTool lookupTool(final String markupType)
  {
    return this.registeredTools.get(markupType);
  }

  /**
   * Activates a tool
   * @param tool The tool to activate
   */
  public void activateTool(final AcetateTool tool)
  {
    UiDispatcherUtil.verifyAccess();

    AcetateToolset.validateTool(tool);
    if (!this.activatedTools.contains(tool))
    {
      // Let the activating handlers decide whether the tool may be activated
      final AcetateToolActivatingEventArgs eventArgs = new AcetateToolActivatingEventArgs(tool);
      UiDispatcherUtil.invoke(this.toolActivatingHandler, this, eventArgs);

      if (eventArgs.getAllowActivation())
      {
        // If the tool being activated is mutually exclusive, deactivate other tools
        if (tool.isMutuallyExclusive())
        {
          // Non-exclusive tools stay active beside the new tool; only other exclusive tools are
          // deactivated.
          final HashSet<AcetateTool> activatedToolsCopy = new HashSet<AcetateTool>(this.activatedTools);
          for (final AcetateTool acetateTool : activatedToolsCopy)
          {
            if (acetateTool.isMutuallyExclusive())
            {
              this.activatedTools.remove(acetateTool);
              this.deactivatedTools.add(acetateTool);

              acetateTool.cancelMode();
              acetateTool.deactivate(this.activeView);

              UiDispatcherUtil.invoke(this.toolDeactivatedHandler, this, new AcetateToolEventArgs(acetateTool));
            }
          }
        }

        this.activatedTools.add(tool);
        this.deactivatedTools.remove(tool);

        // May be called with a null active view; AcetateToolBase then binds nothing and waits for
        // a later setActiveView.
        tool.activate(this.activeView);
        UiDispatcherUtil.invoke(this.toolActivatedHandler, this, new AcetateToolEventArgs(tool));

        // Auto-deactivate one-shot tools
        if (tool.isOneShot())
        {
          // Raises activated then deactivated, which in turn may activate the default tool.
          this.deactivateTool(tool);
        }
      }
    }
  }

  /**
   * Deactivates a tool
   * @param tool The tool to deactivate
   */
  public void deactivateTool(final AcetateTool tool)
  {
    UiDispatcherUtil.verifyAccess();

    AcetateToolset.validateTool(tool);

    // A tool that is not registered is in neither set, so it passes this check and deactivate is
    // still called on it.
    if (!this.deactivatedTools.contains(tool))
    {
      this.activatedTools.remove(tool);
      this.deactivatedTools.add(tool);

      tool.cancelMode();
      tool.deactivate(this.activeView);

      UiDispatcherUtil.invoke(this.toolDeactivatedHandler, this, new AcetateToolEventArgs(tool));

      // Re-activate the default tool
      if (this.activatedTools.size() == 0 && null != this.defaultTool)
      {
        this.activateTool(this.defaultTool);
      }
    }
  }
}
