/*
 * Builds a tabbed diagnostics view whose three built-in tabs edit client options stored in the
 * application state, show a text dump of that state, and run latency and bandwidth tests through
 * the web client. A handler registered on the web client turns the tabs on and off as the
 * connection comes and goes. The options controls and the state keys update each other in both
 * directions, but checkbox writes wait until the framework reports that state is initialized.
 * Tests run on a separate thread, and every widget update they cause is handed back through
 * UiDispatcherUtil.beginInvoke, while a shared volatile flag stops a second test from starting
 * during a run.
 */
package calrinor.client.diagnostics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultCaret;

import calrinor.client.ApplicationState;
import calrinor.client.Framework;
import calrinor.client.WebClient;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;

/**
 * Panel that manages the diagnostics of the CalriNor client.
 */
public class DiagnosticsPanel extends JPanel
{
    private final Framework framework;
    private final JTabbedPane tabbedPane;
    private final OptionsPanel optionsPanel;
    private final AppStatePanel appStatePanel;
    private final BandwidthPanel bandwidthPanel;

    /**
     * Creates an instance of the diagnostics panel.
     * 
     * @param framework The {@link Framework} implementation for the application.
     */
    public DiagnosticsPanel(Framework framework, Color backgroundColor)
    {
        this.framework = framework;
        // The tab order here is the order tabs appear; any panels added later through addPanel
        // come after the three built-in ones.
        tabbedPane = new JTabbedPane();
        optionsPanel = new OptionsPanel(backgroundColor);
        tabbedPane.add("Options", optionsPanel);
        appStatePanel = new AppStatePanel(backgroundColor);
        tabbedPane.add("App State", appStatePanel);
        bandwidthPanel = new BandwidthPanel(backgroundColor);
        tabbedPane.add("Bandwidth", bandwidthPanel);
        tabbedPane.setBackground(backgroundColor);
        // A zero minimum size lets an enclosing split or layout shrink the panel freely instead of
        // being held open by the tabs' preferred sizes.
        tabbedPane.setMinimumSize(new Dimension(0, 0));

        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
        setBackground(backgroundColor);
        WebClient webClient = framework.getWebClient();
        // The handler is registered before the initial enabled state is read, so the panel follows
        // every later connection change through ConnectedChangedHandler.
        webClient.addConnectedChangedHandler(new ConnectedChangedHandler());
        tabbedPane.setEnabled(webClient.isConnected());

        // Options start enabled or disabled to match the connection state at construction.
        optionsPanel.setEnabled(webClient.isConnected());
    }

    /**
     * Adds a new panel to the diagnostics tab control
     * @param title The title of the new panel
     * @param panel The panel
     */
    public void addPanel(String title, JPanel panel)
    {
        // The panel is added as is; it does not follow the connection state the way the built-in
        // tabs do, because ConnectedChangedHandler only touches the three fields.
        tabbedPane.add(title, panel);
    }

    /**
     * Handles changes in the connection state of the client and enables or
     * disables the panel as appropriate.
     */
    private class ConnectedChangedHandler implements EventHandler<EmptyArgs>
    {
        @Override
        public void invoke(Object source, EmptyArgs args)
        {
            // The connection flag is read fresh from the web client rather than taken from the
            // event, since EmptyArgs carries no data.
            boolean isConnected = framework.getWebClient().isConnected();
            tabbedPane.setEnabled(isConnected);
            optionsPanel.setEnabled(isConnected);
            appStatePanel.setEnabled(isConnected);
            bandwidthPanel.setEnabled(isConnected);
        }
    }

    /**
     * Binds the filtering checkbox and the two quality sliders to three state keys. Initial values
     * come from StateInitializedHandler, changes made elsewhere in the app arrive through the
     * value-changed handlers, and user edits are written back by the listeners.
     */
    private class OptionsPanel extends JPanel
    {
        /**
         * Stays false until StateInitializedHandler has loaded the stored values; it keeps
         * QualityChangedHandler and FilteringChangedListener idle before then.
         */
        private boolean isStateInitialized;
        private final JCheckBox clientFilteringCheckBox;
        private static final String ClientCommandFiltering = "/CalriNor/ClientCommandFiltering";
        private final JLabel interactiveQualityLabel;
        private final JSlider interactiveQualitySlider;
        private final JLabel interactiveQualityValue;
        private final JLabel interactiveQualityRange;
        private final JLabel fullQualityLabel;
        private final JSlider fullQualitySlider;
        private final JLabel fullQualityValue;
        private final JLabel fullQualityRange;
        private static final String InteractiveQuality = "/CalriNor/InteractiveQuality";
        private static final String FullQuality = "/CalriNor/FullQuality";

        OptionsPanel(Color bkColor)
        {
            setBackground(bkColor);
            SpringLayout layout = new SpringLayout();
            setLayout(layout);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            clientFilteringCheckBox = new JCheckBox("Client side filtering");
            clientFilteringCheckBox.setBackground(bkColor);
            add(clientFilteringCheckBox);
            layout.putConstraint(SpringLayout.WEST, clientFilteringCheckBox, 0, SpringLayout.WEST, OptionsPanel.this);
            layout.putConstraint(SpringLayout.NORTH, clientFilteringCheckBox, 0, SpringLayout.NORTH, OptionsPanel.this);
            clientFilteringCheckBox.addChangeListener(new FilteringChangedListener());

            // listen for state changes to support updating the interface if some other code
            // in the application makes an out of band change to the state.
            XmlStateManager stateManager = framework.getState().getStateManager();
            // The handler is given the checkbox directly so it can reflect the stored value
            // without going through the panel.
            stateManager.addValueChangedHandler(ClientCommandFiltering, new FilteringChangedHandler(clientFilteringCheckBox));

            add(Box.createRigidArea(new Dimension(10, 10)));
            JPanel sliderPanel = new JPanel();
            sliderPanel.setBackground(bkColor);
            sliderPanel.setLayout(new GridBagLayout());
            add(sliderPanel);
            layout.putConstraint(SpringLayout.WEST, sliderPanel, 0, SpringLayout.WEST, OptionsPanel.this);
            layout.putConstraint(SpringLayout.NORTH, sliderPanel, 10, SpringLayout.SOUTH, clientFilteringCheckBox);

            GridBagConstraints c = new GridBagConstraints();
            c.ipadx = 5;
            c.ipady = 5;
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.LINE_START;
            interactiveQualityLabel = new JLabel("Interactive quality: ");
            interactiveQualityLabel.setBackground(bkColor);
            sliderPanel.add(interactiveQualityLabel, c);
            c.gridx = 1;
            c.gridy = 0;
            // Both sliders run from 30 to 100; the full-quality slider's minimum is later raised
            // to match the interactive value, which the range label beside it reports.
            interactiveQualitySlider = new JSlider(30, 100);
            // These defaults match the fallbacks used in StateInitializedHandler, so the display
            // is the same whether or not the state holds a value.
            interactiveQualitySlider.setValue(30);
            interactiveQualitySlider.setBackground(bkColor);
            sliderPanel.add(interactiveQualitySlider, c);
            c.gridx = 2;
            c.gridy = 0;
            interactiveQualityValue = new JLabel("30");
            interactiveQualityValue.setBackground(bkColor);
            sliderPanel.add(interactiveQualityValue, c);
            // The listener is attached after setValue, so setting the default does not write
            // anything to the state.
            interactiveQualitySlider.addChangeListener(new QualityChangeListener(interactiveQualityValue));

            c.gridx = 3;
            c.gridy = 0;
            interactiveQualityRange = new JLabel("(30 - 100)");
            interactiveQualityRange.setBackground(bkColor);
            sliderPanel.add(interactiveQualityRange, c);

            c.gridx = 0;
            c.gridy = 1;
            fullQualityLabel = new JLabel("Full quality: ");
            fullQualityLabel.setBackground(bkColor);
            sliderPanel.add(fullQualityLabel, c);
            c.gridx = 1;
            c.gridy = 1;
            fullQualitySlider = new JSlider(30, 100);
            fullQualitySlider.setBackground(bkColor);
            // The default is set before the change listener is added below, so it does not trigger
            // a state write.
            fullQualitySlider.setValue(70);
            sliderPanel.add(fullQualitySlider, c);
            c.gridx = 2;
            c.gridy = 1;
            fullQualityValue = new JLabel("70");
            fullQualityValue.setBackground(bkColor);
            sliderPanel.add(fullQualityValue, c);
            fullQualitySlider.addChangeListener(new QualityChangeListener(fullQualityValue));
            c.gridx = 3;
            c.gridy = 1;
            fullQualityRange = new JLabel("(30 - 100)");
            fullQualityRange.setBackground(bkColor);
            sliderPanel.add(fullQualityRange, c);

            stateManager.addValueChangedHandler(InteractiveQuality, new QualityChangedHandler(interactiveQualitySlider));
            stateManager.addValueChangedHandler(FullQuality, new QualityChangedHandler(fullQualitySlider));
            // Loading the stored values is deferred to this event because the state may not be
            // ready while the panel is being constructed.
            framework.addIsStateInitializedHandler(new StateInitializedHandler());
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            // Swing does not pass enabled state down to child components, so each control is
            // switched individually.
            super.setEnabled(enabled);
            clientFilteringCheckBox.setEnabled(enabled);
            interactiveQualityLabel.setEnabled(enabled);
            interactiveQualitySlider.setEnabled(enabled);
            interactiveQualityValue.setEnabled(enabled);
            interactiveQualityRange.setEnabled(enabled);
            fullQualityLabel.setEnabled(enabled);
            fullQualitySlider.setEnabled(enabled);
            fullQualityValue.setEnabled(enabled);
            fullQualityRange.setEnabled(enabled);
        }

        private class StateInitializedHandler implements EventHandler<EmptyArgs>
        {
            @Override
            public void invoke(Object source, EmptyArgs args)
            {
                // The event may fire while state is still not initialized; in that case nothing is
                // loaded and the flag stays false.
                if (framework.isStateInitialized())
                {
                    XmlStateManager stateManager = framework.getState().getStateManager();
                    // The stored values are applied before isStateInitialized is set, so the
                    // checkbox change does not pass the FilteringChangedListener guard and is not
                    // written back. The slider setValue calls do fire QualityChangeListener, which
                    // has no such guard and stores the values it displays.
                    clientFilteringCheckBox.setSelected(stateManager.getValueAs(Boolean.class, ClientCommandFiltering, false));
                    interactiveQualitySlider.setValue(stateManager.getValueAs(Integer.class, InteractiveQuality, 30));
                    fullQualitySlider.setValue(stateManager.getValueAs(Integer.class, FullQuality, 70));
                    // Once true, the flag is never reset, so later reconnects do not reload the
                    // values.
                    isStateInitialized = true;
                }
            }
        }

        /**
         * Moves an out-of-band change to a quality key onto its slider; the slider's own change
         * listener then refreshes the number label.
         */
        private class QualityChangedHandler implements EventHandler<ValueChangedEventArgs>
        {
            private JSlider qualitySlider;

            QualityChangedHandler(JSlider qualitySlider)
            {
                this.qualitySlider = qualitySlider;
            }

            @Override
            public void invoke(Object source, ValueChangedEventArgs args)
            {
                if (isStateInitialized)
                {
                    String value = args.getNewValue();
                    // A null new value leaves the slider where it is.
                    if (value != null)
                    {
                        // The parsed number is given to the slider unchecked; a JSlider model
                        // clamps it to the slider's current minimum and maximum.
                        qualitySlider.setValue(Integer.parseInt(value));
                    }
                }
            }
        }

        /**
         * Shared by both sliders: the number label follows every drag step, but the state is
         * written only once the drag ends. Which key is written is decided by comparing the event
         * source with interactiveQualitySlider.
         */
        private class QualityChangeListener implements ChangeListener
        {
            JLabel labelToUpdate;

            QualityChangeListener(JLabel labelToUpdate)
            {
                this.labelToUpdate = labelToUpdate;

            }

            @Override
            public void stateChanged(ChangeEvent e)
            {
                JSlider slider = (JSlider) e.getSource();
                int sliderValue = slider.getValue();
                String sliderValueStr = Integer.toString(sliderValue);
                labelToUpdate.setText(sliderValueStr);
                // While the user is still dragging, getValueIsAdjusting is true and only the label
                // changes, which avoids a state write for every intermediate position.
                if (!slider.getValueIsAdjusting())
                {
                    ApplicationState state = framework.getState();
                    if (slider == interactiveQualitySlider)
                    {
                        state.setValue(InteractiveQuality, sliderValueStr);
                        // Full quality is kept at or above interactive quality. For example,
                        // moving interactive to 80 while full sits at 70 raises full to 80, sets
                        // its minimum to 80 and shows "(80 - 100)".
                        if (fullQualitySlider.getValue() < sliderValue)
                        {
                            // Raising the value first fires this same listener for the full
                            // slider, which stores the new full value under FullQuality.
                            fullQualitySlider.setValue(sliderValue);
                        }
                        // Lowering the interactive value also lowers this minimum, so full quality
                        // can again be moved down to the new floor.
                        fullQualitySlider.setMinimum(sliderValue);
                        fullQualityRange.setText(String.format("(%d - 100)", sliderValue));
                    }
                    else
                    {
                        state.setValue(FullQuality, sliderValueStr);
                    }
                }
            }
        }

        /**
         * Mirrors the filtering key onto the checkbox when its value changes elsewhere in the
         * application.
         */
        private class FilteringChangedHandler implements EventHandler<ValueChangedEventArgs>
        {
            private JCheckBox filteringCheckBox;

            FilteringChangedHandler(JCheckBox filteringCheckBox)
            {
                this.filteringCheckBox = filteringCheckBox;
            }

            @Override
            public void invoke(Object source, ValueChangedEventArgs args)
            {
                // Only the exact string "0" clears the box; "1", any other text and a null value
                // all select it.
                filteringCheckBox.setSelected(!"0".equals(args.getNewValue()));
            }
        }

        /**
         * Writes the checkbox state to the filtering key as "1" or "0", matching what
         * FilteringChangedHandler reads back.
         */
        private class FilteringChangedListener implements ChangeListener
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // guard against setting the state until initialized
                if (isStateInitialized)
                {
                    JCheckBox checkBox = (JCheckBox) e.getSource();

                    String s;
                    if (checkBox.isSelected())
                    {
                        s = "1";
                    }
                    else
                    {
                        s = "0";
                    }

                    framework.getState().setValue(ClientCommandFiltering, s);
                }
            }
        }
    }

    /**
     * Shows the whole application state as text in a read-only area, refreshed by the button and
     * by state-change and state-synchronized events.
     */
    private class AppStatePanel extends JPanel
    {
        private final JButton refreshButton;
        private final JTextArea appState;
        private final JScrollPane scrollPane;

        AppStatePanel(Color bkColor)
        {
            setBackground(bkColor);
            BorderLayout layout = new BorderLayout();
            layout.setVgap(5);
            setLayout(layout);
            refreshButton = new JButton("Refresh");
            add(refreshButton, BorderLayout.PAGE_START);
            refreshButton.addActionListener(new RefreshButtonPressed());

            appState = new JTextArea();
            appState.setEditable(false);

            DefaultCaret caret = (DefaultCaret) appState.getCaret();
            // NEVER_UPDATE stops the caret from moving when the text is replaced, so a refresh
            // does not scroll the view to the end of the dump.
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

            scrollPane = new JScrollPane(appState);
            // A zero preferred size lets the scroll pane take whatever space the layout offers
            // instead of growing to fit the whole dump.
            scrollPane.setPreferredSize(new Dimension(0, 0));
            appState.setMargin(new Insets(5, 5, 5, 5));
            appState.setBackground(Color.DARK_GRAY);
            appState.setForeground(Color.CYAN);

            Font currentFont = appState.getFont();
            // A fixed-width font keeps the indentation of the state dump aligned.
            appState.setFont(new Font("DialogInput", Font.PLAIN, currentFont.getSize()));

            add(scrollPane, BorderLayout.CENTER);

            // automatically update the state display when the state changes
            framework.getState().getStateManager().addChangedHandler(new StateChangedHandler());
            // The same refresh runs for both local changes and synchronization events, each
            // through its own handler instance.
            framework.getState().addStateSynchronizedHandler(new StateChangedHandler());
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            refreshButton.setEnabled(enabled);
            scrollPane.setEnabled(enabled);
            appState.setEnabled(enabled);
        }

        /**
         * Holds the state lock only while the text is produced, and releases it in finally so an
         * exception from toString or setText cannot leave the state locked.
         */
        private void setAppState()
        {
            XmlStateLock stateLock = null;
            try
            {
                stateLock = framework.getState().acquireLock();
                appState.setText(stateLock.toString());
                // scroll back all the way left since text "resets" horizontal location
                scrollPane.getHorizontalScrollBar().setValue(0);
            }
            finally
            {
                // The null check covers acquireLock failing before a lock was returned.
                if (stateLock != null)
                {
                    stateLock.release();
                }
            }
        }

        private class StateChangedHandler implements EventHandler<EmptyArgs>
        {
            @Override
            public void invoke(Object source, EmptyArgs event)
            {
                setAppState();
            }
        }

        private class RefreshButtonPressed implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setAppState();
            }
        }
    }

    /**
     * Runs latency and bandwidth measurements on a worker thread and shows minimum, average and
     * maximum results. A latency test is a bandwidth test with a one-byte payload; the results
     * differ only in the UpdateLabel subclass that formats them.
     */
    private class BandwidthPanel extends JPanel
    {
        private final JLabel testIterationsLabel;
        private final JTextField testIterations;
        private final JButton testLatencyButton;
        private final JLabel payloadBytesLabel;
        private final JTextField payloadBytes;
        private final JButton testBandwidthButton;
        private final JLabel latency;
        private final JLabel bandwidth;
        private final JProgressBar testProgressBar;
        /**
         * Volatile because it is set on the UI thread and cleared on the worker thread; the button
         * handlers read it to refuse overlapping tests.
         */
        private volatile boolean testInProgress;

        private static final String BandwidthFormat = "Bandwidth (min/avg/max): %1.3f / %1.3f / %1.3f Mbps";
        private static final String LatencyFormat = "Latency (min/avg/max): %1.3f / %1.3f / %1.3f ms";

        BandwidthPanel(Color bkColor)
        {
            setBackground(bkColor);
            SpringLayout layout = new SpringLayout();
            setLayout(layout);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            JPanel subPanel = new JPanel();
            subPanel.setBackground(bkColor);
            subPanel.setLayout(new GridBagLayout());
            add(subPanel);
            layout.putConstraint(SpringLayout.WEST, subPanel, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, subPanel, 10, SpringLayout.NORTH, this);

            GridBagConstraints c = new GridBagConstraints();
            c.ipadx = 5;
            c.ipady = 5;
            c.gridx = 0;
            c.gridy = 0;
            // The left inset spaces the columns apart; ipadx and ipady only enlarge each
            // component.
            c.insets = new Insets(0, 5, 0, 0); // margins (inset) provides padding
            c.anchor = GridBagConstraints.LINE_START;
            testIterationsLabel = new JLabel("Test Iterations: ");
            testIterationsLabel.setBackground(bkColor);
            subPanel.add(testIterationsLabel, c);
            c.gridx = 1;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;

            // allow for five digits
            testIterations = new JTextField("5", 5);
            testIterations.setBackground(bkColor);
            subPanel.add(testIterations, c);
            c.gridx = 2;
            c.gridy = 0;
            testLatencyButton = new JButton("Test Latency");
            subPanel.add(testLatencyButton, c);
            testLatencyButton.addActionListener(new TestLatencyButtonPressed());

            c.gridx = 0;
            c.gridy = 1;
            payloadBytesLabel = new JLabel("Payload Bytes: ");
            payloadBytesLabel.setBackground(bkColor);
            subPanel.add(payloadBytesLabel, c);
            c.gridx = 1;
            c.gridy = 1;
            // The default payload of 60000 bytes is about 0.458 megabits once converted in
            // UpdateBandwidthLabel.
            payloadBytes = new JTextField("60000", 5);
            payloadBytes.setBackground(bkColor);
            subPanel.add(payloadBytes, c);
            c.gridx = 2;
            c.gridy = 1;
            testBandwidthButton = new JButton("Test Bandwdith");
            testBandwidthButton.addActionListener(new TestBandwidthButtonPressed());
            subPanel.add(testBandwidthButton, c);

            latency = new JLabel(String.format(LatencyFormat, 0.0, 0.0, 0.0));
            latency.setBackground(bkColor);
            add(latency);
            layout.putConstraint(SpringLayout.WEST, latency, 5, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, latency, 20, SpringLayout.SOUTH, subPanel);

            bandwidth = new JLabel(String.format(BandwidthFormat, 0.0, 0.0, 0.0));
            bandwidth.setBackground(bkColor);
            add(bandwidth);
            layout.putConstraint(SpringLayout.WEST, bandwidth, 5, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, bandwidth, 20, SpringLayout.SOUTH, latency);

            testProgressBar = new JProgressBar(0, 100);
            testProgressBar.setBackground(bkColor);
            testProgressBar.setValue(0);
            add(testProgressBar);
            layout.putConstraint(SpringLayout.WEST, testProgressBar, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.EAST, testProgressBar, 0, SpringLayout.EAST, this);
            layout.putConstraint(SpringLayout.NORTH, testProgressBar, 20, SpringLayout.SOUTH, bandwidth);
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            testIterationsLabel.setEnabled(enabled);
            testIterations.setEnabled(enabled);
            testLatencyButton.setEnabled(enabled);
            payloadBytesLabel.setEnabled(enabled);
            payloadBytes.setEnabled(enabled);
            testBandwidthButton.setEnabled(enabled);
            latency.setEnabled(enabled);
            bandwidth.setEnabled(enabled);
            testProgressBar.setEnabled(enabled);
        }

        /**
         * The flag is raised before the thread starts so that a second click arriving immediately
         * is already refused; BandwidthTest clears it when the run finishes, whether or not it
         * succeeded.
         */
        private void testBandwidth(int iterations, int payloadBytes, UpdateLabel updateLabel)
        {
            testInProgress = true;
            BandwidthTest test = new BandwidthTest(iterations, payloadBytes, updateLabel);
            new Thread(test).start();
        }

        /**
         * Turns each finished iteration into a percentage for the progress bar, posted to the UI
         * thread because the callback runs on the worker thread.
         */
        private class UpdateProgress implements WebClient.BandwidthTestCallback
        {
            int iterations;

            UpdateProgress(int iterations)
            {
                this.iterations = iterations;
            }

            private class SetProgress implements Runnable
            {
                int progress;

                SetProgress(int progress)
                {
                    this.progress = progress;
                }

                @Override
                public void run()
                {
                    testProgressBar.setValue(progress);
                }

            }

            @Override
            public void iterationComplete(int iteration)
            {
                // The percentage is truncated; for example, iteration 2 of 3 gives 66, and
                // iteration 5 of 5 gives 100.
                int progress = (int) (((double) iteration / (double) iterations) * 100.0);
                UiDispatcherUtil.beginInvoke(new SetProgress(progress));
                // After the last iteration the bar holds 100 briefly, then returns to 0 so the
                // next test starts from an empty bar.
                if (iteration == iterations)
                {
                    try
                    {
                        // This pause runs on the worker thread, so it delays that thread but not
                        // the interface; an interruption only shortens it.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    UiDispatcherUtil.beginInvoke(new SetProgress(0));
                }
            }
        }

        private class BandwidthTest implements Runnable
        {
            private IOException exception;
            private final int iterations;
            private final int payloadBytes;
            private final UpdateLabel updateLabel;

            BandwidthTest(int iterations, int payloadBytes, UpdateLabel updateLabel)
            {
                this.iterations = iterations;
                this.payloadBytes = payloadBytes;
                this.updateLabel = updateLabel;
            }

            @Override
            public void run()
            {
                // The callback is built per run with the requested iteration count, so its
                // percentages refer to this test only.
                WebClient.BandwidthTestCallback callback = new UpdateProgress(iterations);
                try
                {
                    // setStatistics runs on the worker thread and the label is then posted to the
                    // UI thread, so the statistics are in place before run reads them.
                    updateLabel.setStatistics(framework.getWebClient().testBandwidth(iterations, payloadBytes, callback));
                    UiDispatcherUtil.beginInvoke(updateLabel);
                }
                catch (IOException e)
                {
                    // The exception is stored in a field because ShowExceptionMessage runs later
                    // on the UI thread and reads it from there.
                    exception = e;
                    UiDispatcherUtil.beginInvoke(new ShowExceptionMessage());
                }
                finally
                {
                    testInProgress = false;
                }
            }

            private class ShowExceptionMessage implements Runnable
            {
                @Override
                public void run()
                {
                    // The dialog is placed relative to the tabbed pane of the enclosing panel.
                    JOptionPane.showMessageDialog(tabbedPane, "An error occurred running the test: " + exception.getMessage());
                }
            }
        }

        private class TestBandwidthButtonPressed implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A click while a test is running is silently ignored.
                if (!testInProgress)
                {
                    int iterations = getIterations();
                    if (iterations > 0)
                    {
                        // The payload is read only after the iteration count is valid, so at most
                        // one error dialog appears per click.
                        int payloadBytes = getPayloadBytes();
                        if (payloadBytes > 0)
                        {
                            // The payload size is passed to the label as well, since it needs the
                            // byte count to turn times into megabits per second.
                            testBandwidth(iterations, payloadBytes, new UpdateBandwidthLabel(payloadBytes));
                        }
                    }
                }
            }
        }

        private class TestLatencyButtonPressed implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (!testInProgress)
                {
                    int iterations = getIterations();
                    if (iterations > 0)
                    {
                        // Only the iteration count is checked here; the payload is fixed at one
                        // byte, so the timings reflect round trips rather than throughput.
                        testBandwidth(iterations, 1, new UpdateLatencyLabel());
                    }
                }
            }
        }

        /**
         * Carries the statistics from the worker thread to the UI thread; subclasses decide which
         * label is written and how the times are shown.
         */
        private abstract class UpdateLabel implements Runnable
        {
            protected WebClient.BandwidthStatistics stats;

            void setStatistics(WebClient.BandwidthStatistics stats)
            {
                this.stats = stats;
            }

            @Override
            public abstract void run();
        }

        private class UpdateLatencyLabel extends UpdateLabel
        {

            @Override
            public void run()
            {
                // The web client's times are shown unchanged as milliseconds.
                latency.setText(String.format(LatencyFormat, stats.minimum, stats.average, stats.maximum));
            }

        }

        /**
         * Converts the round-trip times in the statistics into megabits per second for the payload
         * size chosen when the test was started.
         */
        private class UpdateBandwidthLabel extends UpdateLabel
        {
            private double megaBits;

            UpdateBandwidthLabel(int payload)
            {
                // Divides by 1024 × 1024, so one megabit here is 1,048,576 bits; for example,
                // 60000 bytes × 8 = 480000 bits, which is about 0.458.
                this.megaBits = ((payload * 8.0) / (1024.0 * 1024.0));
            }

            @Override
            public void run()
            {
                // The longest time gives the lowest rate, so the maximum time becomes the minimum
                // bandwidth and the minimum time becomes the maximum.
                double min = getMbps(stats.maximum);
                double max = getMbps(stats.minimum);
                double avg = getMbps(stats.average);
                bandwidth.setText(String.format(BandwidthFormat, min, avg, max));
            }

            private double getMbps(double timeMillis)
            {
                // Milliseconds are converted to seconds before dividing; for example, 0.458
                // megabits in 50 ms gives about 9.155 Mbps. A zero time yields NaN instead of
                // dividing by zero.
                return timeMillis != 0 ? this.megaBits / (timeMillis / 1000.0) : Double.NaN;
            }
        }

        private int getIterations()
        {
            return getTextFieldValue(testIterations, "Test Iterations");
        }

        private int getPayloadBytes()
        {
            return getTextFieldValue(payloadBytes, "Payload Bytes");
        }

        /**
         * Returns the field's integer value, or -1 when the text is not a whole number. For any
         * result of zero or less it shows an error naming the field and moves focus there, so
         * callers only need to check for a value above zero.
         */
        private int getTextFieldValue(JTextField textField, String label)
        {
            int textFieldValue = -1;
            try
            {
                textFieldValue = Integer.parseInt(textField.getText());
            }
            catch (NumberFormatException e)
            {
            }

            if (textFieldValue <= 0)
            {
                JOptionPane.showMessageDialog(BandwidthPanel.this, label + " must be a number greater than 0");
                textField.requestFocus();
            }
            return textFieldValue;
        }
    }
}
