/*
 * Marker bound for event argument types; it declares no methods.
 */
package calrinor.event;

public interface EventArgs
{
}
