package calrinor.client.collaboration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.CalriNorColor;
import calrinor.client.CalriNorPoint;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.xml.XmlUtility;

/**
 * Allows the operator to draw free-hand primitives onto a View.
 * The resulting markup is sent to the server in normalized coordinate space, so that all clients see the drawn objects in the
 * same relative location, regardless of image resolution or view pan and zoom.
 */
public class PolylineTool
        extends AcetateToolBase {
    // Cohen-Sutherland clip code
    private static final int BOTTOM = 0x8;

    // Cohen-Sutherland clip code
    private static final int INSIDE = 0x0;

    // Cohen-Sutherland clip code
    private static final int LEFT = 0x1;

    // Cohen-Sutherland clip code
    private static final int RIGHT = 0x2;

    // Cohen-Sutherland clip code
    private static final int TOP = 0x4;

    /**
     * Base stroke in pixels at 96 DPI; scaled by DPI when drawing.
     */
    private static final int StrokeThickness = 3;

    private static final Logger log = LoggerFactory.getLogger(PolylineTool.class);

    /**
     * True between a MouseDown that started a polyline and the next MouseUp; MouseMove only
     * extends while it is set.
     */
    private boolean isDrawing;

    // True if this instance is currently out of bounds (requires a continuation when returning in bounds)
    private boolean outOfBounds;

    // Cached drawing object for re-use to reduce allocation
    private final Element markup = new Element("Markup");

    // Last point in normalized space where we clipped the line.  This point has not yet been added to points.
    private CalriNorPoint lastPoint;

    // points within the polyline
    private final List<CalriNorPoint> points = new ArrayList<CalriNorPoint>();

    /**
     * Instantiates a new instance of the PolylineTool class.
     */
    public PolylineTool() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivated() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDeactivated() {
        isDrawing = false;
        outOfBounds = false;
    }

    /**
     * Handle drawing a line on a mouse-down/move/up event.
     * 
     * @param e Additional event information.
     */
    @Override
    protected void onViewMouseEvent(CalriNorMouseEventArgs e) {
        switch (e.getEventType()) {
        case MouseEnter:
            break;
        case MouseLeave:
            break;
        case MouseWheel:
            break;
        case MouseUp:
            if (isDrawing) {
                // Finish up the polyline and any markup instance still open
                if (isMarkupInstanceStarted()) {
                    finishMarkup(markup);
                }
                isDrawing = false;
            }
            break;
        case MouseDown:
            if (!isDrawing) {
                // Start a polyline
                isDrawing = startPolyline(e.getX(), e.getY(), true) || outOfBounds;
            }
            break;
        case MouseMove:
            if (isDrawing) {
                // Continue with next draw operation
                continuePolyline(e.getX(), e.getY());
            }
            break;
        case MouseDoubleClick:
            break;
        default:
            // Any event type not listed throws instead of being ignored.
            throw new IllegalArgumentException("Unknown mouse event type " + e.getEventType());
        }
    }

    /*
     * Starts a new polyline at the specified location.
     */
    private boolean startPolyline(double x, double y, boolean normalize) {
        boolean started = false;
        // Each new polyline begins with an empty point list; points from a previous segment are
        // not carried over.
        points.clear();

        // Start a polyline
        if (normalize) {
            // Mouse input is normalized here; restarts from continuePolyline pass
            // already-normalized points with normalize false.
            lastPoint = getView().normalizeImagePoint(new CalriNorPoint(x, y));
        } else {
            lastPoint = new CalriNorPoint(x, y);
        }

        // If no part of the point is outside the view bounds
        if (!(lastPoint.getX() < 0 || lastPoint.getX() > 1.0 || lastPoint.getY() < 0 || lastPoint.getY() > 1.0)) {
            // We are inside the bounds of the view
            outOfBounds = false;
            points.add(lastPoint);

            // Generate the markup
            generateMarkup();

            // Cause markup to be sent out
            startMarkup(markup, true);

            // Drawing only counts as started once the base class reports an active markup
            // instance.
            started = isMarkupInstanceStarted();
        } else {
            // We are out of bounds
            outOfBounds = true;
        }

        return started;
    }

    /*
     * Continues the polyline previously started.
     */
    private void continuePolyline(double x, double y) {
        // We are currently drawing
        CalriNorPoint newPoint = getView().normalizeImagePoint(new CalriNorPoint(x, y));

        double xNorm = newPoint.getX();
        double yNorm = newPoint.getY();

        // Clip the new line segment (though this is not drawing; points within the line segment will be drawn but the segment itself
        // will not
        int clipResult = clipLine(lastPoint, newPoint);

        // INSIDE equals 0, the result clipLine gives when the whole segment lies outside, so this
        // branch means out of bounds despite the name.
        if (clipResult == INSIDE) {
            // We are still out of the update region
            outOfBounds = true;

            // Ensure we update the last point used to compare
            lastPoint = newPoint;
        } else if (clipResult == LEFT) {
            // We have entered the update region (from the beginning of the MouseDown or anywhere between MouseDown and the
            // MouseUp position of the mouse)

            // Only add the restart point if we are within bounds (but only when we were out of bounds)
            if (outOfBounds) {
                // Start a new line segment
                if (!startPolyline(lastPoint.getX(), lastPoint.getY(), false)) {
                    log.debug("Unexpectedly unable to re-start polyline ");
                }
                outOfBounds = false;
            } else if (points.size() >= 256) {
                // We've hit the maximum number of points without going out of bounds

                // Finish this markup
                finishMarkup(markup);

                // Start a new markup at the end of the previous sequence (allows it to be handled as one continuous series of points on the
                // client
                CalriNorPoint lastPt = points.get(points.size() - 1);
                if (!startPolyline(lastPt.getX(), lastPt.getY(), false)) {
                    // If the new markup could not start, the point is dropped instead of updating
                    // a finished instance.
                    return;
                }
            }

            points.add(newPoint);

            // Generate the markup
            generateMarkup();

            updateMarkup(markup);

            lastPoint = newPoint;
        } else {
            // We have exited the update region (from the start of the MouseDown, or anywhere between MouseDown and the last MouseMove
            // position of the mouse)

            if (outOfBounds) {
                // Entering and leaving in one move: the polyline restarts at the clipped entry
                // point before adding the exit point.
                if (!startPolyline(lastPoint.getX(), lastPoint.getY(), false)) {
                    throw new IllegalStateException("Unexpectedly unable to restart polyline");
                }
                outOfBounds = false;
            }

            points.add(newPoint);

            // Generate the markup
            generateMarkup();

            updateMarkup(markup);

            finishMarkup(markup);

            // We are out of bounds
            outOfBounds = true;

            // Uses the saved unclipped position, since newPoint was moved to the boundary by
            // clipLine.
            lastPoint = new CalriNorPoint(xNorm, yNorm);
        }
    }

    /*
     * Generate the markup for the graphics.
     */
    private void generateMarkup() {
        // Update the data for the polyline
        markup.removeContent();

        // Generate the point in normalized coordinate space
        StringBuilder builder = new StringBuilder();
        for (CalriNorPoint point : points) {
            // Add separator if required
            if (builder.length() != 0) {
                // Format is "x,y;x,y" with four decimals, for example
                // "0.2500,0.5000;0.3000,0.5100". The decimal separator is always a period,
                // regardless of the default locale.
                builder.append(';');
            }

            // Append to the list the string format of the value
            builder.append(String.format(Locale.ROOT, "%.4f", point.getX()));

            // Separate the values with a comma
            builder.append(',');

            // Append to the list the string format of the value
            builder.append(String.format(Locale.ROOT, "%.4f", point.getY()));
        }

        // Update the markup
        markup.setText(builder.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(CollaborationLayer layer, UUID sessionId, UUID instanceId, Element markup, CalriNorColor defaultColor) {
        // Extract the markup text that includes the points
        String pointText = XmlUtility.getText(markup);
        // The parsed point list is cached per layer, session and instance, so each draw only
        // parses points added since the last one.
        if (pointText != null) {
            // Look for a cached copy of the point name
            String pointsName = instanceId.toString() + "_polyPoints";
            ToolDrawObjectCache cache = getDrawObjectCache();

            List<CalriNorPoint> parsedPoints = (List<CalriNorPoint>) cache.get(layer, sessionId, pointsName);
            if (parsedPoints == null) {
                parsedPoints = new ArrayList<CalriNorPoint>();

                // Cache the point collection for re-use
                cache.add(layer, sessionId, pointsName, parsedPoints);
            }

            // Split the values
            String[] points = pointText.split(";");

            // Resumes parsing after the points already cached; this assumes earlier points in the
            // text never change for the same instance.
            int i = parsedPoints.size();
            while (i < points.length) {
                // Split the point into a separate string
                String[] split = points[i].split(",");
                // Malformed data stops the draw; points parsed before it stay cached and nothing
                // is drawn this time.
                if (split.length != 2) {
                    // Badly formatted data
                    return;
                }

                try {
                    double x = Double.parseDouble(split[0]);
                    double y = Double.parseDouble(split[1]);

                    // Add the point in normalized coordinate space
                    parsedPoints.add(new CalriNorPoint(x, y));
                } catch (NumberFormatException ex) {
                    return;
                }

                i++;
            }

            // Get the graphics object
            GraphicsAdapter graphics = layer.getGraphics();

            // Create the path
            PathAdapter path = graphics.createPath();

            // Append to the path
            boolean isFirst = true;
            for (CalriNorPoint point : parsedPoints) {
                // Convert the point into a local view point
                CalriNorPoint viewCoord = layer.normalizedCoordinatesToView(point.getX(), point.getY());

                if (isFirst) {
                    path.moveTo(viewCoord.getX(), viewCoord.getY());
                    isFirst = false;
                } else {
                    path.lineTo(viewCoord.getX(), viewCoord.getY());
                }
            }

            // Set the drawing color
            graphics.setColor(defaultColor);

            // At 192 DPI the stroke of 3 becomes 6 pixels; the cast truncates fractions.
            double scaleFactor = graphics.getDPI() / 96.0;
            graphics.setStrokeThickness((int) (StrokeThickness * scaleFactor));

            // Render the polyline
            graphics.drawPath(path);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMarkupType() {
        return "Polyline";
    }

    /**
     * {@inheritDoc}
     * 
     * @return Always returns false as the polyline tool allows multiple polylines to be drawn within the same acetate.
     */
    @Override
    public boolean isOneShot() {
        return false;
    }

    /*
     * Computes the clip code for the specified point.
     */
    private int clipCode(double x, double y) {
        // Cohen-Sutherland region code for the unit square; x and y bits are ORed, so a point
        // beyond both the left and bottom edges gets LEFT|BOTTOM = 0x9.
        int clipCode;

        if (x < 0) {
            // Point is to left of clip region
            clipCode = LEFT;
        } else if (x > 1.0) {
            // Point is to right of clip region
            clipCode = RIGHT;
        } else {
            // Point x is within bounds
            clipCode = INSIDE;
        }

        if (y < 0) {
            // Point is below clip region
            clipCode |= BOTTOM;
        } else if (y > 1.0) {
            // Point is above the clip region
            clipCode |= TOP;
        }

        return clipCode;
    }

    /*
     * Modifies the endpoints to the clipped region.
     * 
     * Returns 0 if the line lies outside the region, 1 if the second endpoint was originally inside the region,
     * and 2 otherwise.
     */
    private int clipLine(CalriNorPoint endPt1, CalriNorPoint endPt2) {
        double x;
        double y;
        int clipCode;
        int clipCode1;
        int clipCode2;
        int result = 2;

        // Normalize the end points
        clipCode1 = clipCode(endPt1.getX(), endPt1.getY());
        clipCode2 = clipCode(endPt2.getX(), endPt2.getY());

        int initClipCode2 = clipCode2;

        double deltaX = endPt2.getX() - endPt1.getX();
        double deltaY = endPt2.getY() - endPt1.getY();

        // loop until no clipping is possible
        for (int pass = 0; pass < 4; pass++) {
            // A shared bit means both ends lie past the same edge, so the segment cannot cross the
            // region.
            if ((clipCode1 & clipCode2) != 0) {
                // Then is the line outside (no clipping possible)
                result = 0;
                break;
            }

            // Equal codes here can only both be 0, since a shared nonzero bit exits above, so both
            // ends are inside.
            if (clipCode1 == clipCode2) {
                // No clipping is needed
                result = (initClipCode2 == 0) ? 1 : 2;
                break;
            }

            // Handle clipping based on which endpoint lies outside
            if (clipCode1 != 0) {
                clipCode = clipCode1;
            } else {
                clipCode = clipCode2;
            }

            // We presume these beginning values, they will be identified by the code called
            y = 0;
            x = 0;

            if ((clipCode & TOP) == TOP) {
                // Normalize y to the top of rectangle (which is max 1 due to normalization)
                x = endPt1.getX() + (1.0 - endPt1.getY()) * deltaX / deltaY;
                y = 1.0;
            } else if ((clipCode & BOTTOM) == BOTTOM) {
                // Normalize y to the bottom of rectangle (which is 0 due to normalization)
                x = endPt1.getX() - endPt1.getY() * deltaX / deltaY;
                y = 0;
            } else if ((clipCode & RIGHT) == RIGHT) {
                // Normalize x to the right of rectangle (which is max 1 due to normalization)
                x = 1.0;
                y = endPt1.getY() + (1.0 - endPt1.getX()) * deltaY / deltaX;
            } else if ((clipCode & LEFT) == LEFT) {
                // Normalize x to the left of rectangle (which is 0 due to normalization)
                x = 0;
                y = endPt1.getY() - endPt1.getX() * deltaY / deltaX;
            }

            // Now we move outside point to intersection point to
            // clip and get ready for next pass
            if (clipCode == clipCode1) {
                endPt1.setX(x);
                endPt1.setY(y);
                clipCode1 = clipCode(endPt1.getX(), endPt1.getY());
            } else {
                endPt2.setX(x);
                endPt2.setY(y);
                clipCode2 = clipCode(endPt2.getX(), endPt2.getY());
            }
        }

        return result;
    }
}
