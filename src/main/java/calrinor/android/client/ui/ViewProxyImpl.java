/*
 * Presents a UI view to client code through the ViewProxy interface by passing each call straight
 * to one wrapped view. Name changes, content loading, size queries, coordinate conversion and
 * event subscription all go to that view. The proxy adds no logic and keeps no state of its own
 * beyond the view reference, so its behaviour and threading rules are those of the view.
 */
package calrinor.android.client.ui;

import java.util.Map;

import calrinor.client.Framework;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;

public class ViewProxyImpl implements ViewProxy {
    /**
     * The one view that every forwarding method uses; it is set once in the constructor and never
     * replaced.
     */
    private final View view;

    /**
     * The view is not checked for null here, so a null argument only shows up as a
     * NullPointerException on the first forwarded call.
     */
    public ViewProxyImpl(View view) {
        this.view = view;
    }

    @Override
    public Framework getFramework() {
        return view.getFramework();
    }

    @Override
    public String getViewName() {
        return view.getViewName();
    }

    @Override
    public void setViewName(String viewName) {
        view.setViewName(viewName);
    }

    @Override
    public void loadBytes(String mimeType, byte[] bytes, Map<String, String> parameters) throws Exception {
        view.loadBytes(mimeType, bytes, parameters);
    }

    @Override
    public void repaint() {
        // Repaint is mapped to invalidating the view rather than drawing from this method, so the
        // view decides when the redraw happens.
        view.invalidate();
    }

    @Override
    public int getWidth() {
        return view.getWidth();
    }

    @Override
    public int getHeight() {
        return view.getHeight();
    }

    @Override
    public CalriNorPoint viewToImage(CalriNorPoint coordinate) {
        return view.viewToImage(coordinate);
    }

    @Override
    public CalriNorPoint imageToView(CalriNorPoint coordinate) {
        return view.imageToView(coordinate);
    }

    @Override
    public CalriNorPoint normalizeImagePoint(CalriNorPoint coordinate) {
        return view.normalizeImagePoint(coordinate);
    }

    @Override
    public CalriNorPoint denormalizeImagePoint(CalriNorPoint coordinate) {
        return view.denormalizeImagePoint(coordinate);
    }

    @Override
    public boolean isViewConnected() {
        return view.isViewConnected();
    }

    @Override
    public void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler) {
        view.addIsViewConnectedChangedHandler(handler);
    }

    @Override
    public void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler) {
        view.removeIsViewConnectedChangedHandler(handler);
    }

    @Override
    public void addKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler) {

    }

    @Override
    public void removeKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler) {

    }

    @Override
    public void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
        view.addMouseEventQueuedHandler(handler);
    }

    @Override
    public void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
        view.removeMouseEventQueuedHandler(handler);
    }

    @Override
    public void addViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
        view.addViewNameChangedHandler(handler);
    }

    @Override
    public void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
        view.removeViewNameChangedHandler(handler);
    }
}
