package calrinor.client.collaboration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;

/**
 * Helper class to cache markup objects recursively on 3 levels: per CollaborationLayer instance, per session id, and by use of a custom string key.
 * 
 * For each CollaborationLayer, for a given session, cache the object by name.
 */
public final class ToolDrawObjectCache {

    // Previous information used to minimize hash table lookups
    private CollaborationLayer lastContext;

    /**
     * The last context cache and session cache are kept with their keys, so repeated lookups for
     * the same layer and session skip the hash maps.
     */
    private Map<UUID, Map<String, Object>> lastContextCache;

    private Map<String, Object> lastContextSessionCache;

    private UUID lastSessionId;

    /**
     * Weak keys let layers that are no longer referenced elsewhere drop out of the cache along
     * with their entries.
     */
    private final Map<CollaborationLayer, Map<UUID, Map<String, Object>>> cache = new WeakHashMap<CollaborationLayer, Map<UUID, Map<String, Object>>>();

    /*
     * Gets or creates the context cache (from the first level hash table).
     */
    private Map<UUID, Map<String, Object>> getContextCache(CollaborationLayer layer) {
        if (layer == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        // Attempt to re-use the last used CollaborationLayer
        Map<UUID, Map<String, Object>> viewCache;
        if (lastContext == layer) {
            viewCache = lastContextCache;
        } else {
            // Look-up the context cache (create if it doesn't exist)
            viewCache = cache.get(layer);
            if (viewCache == null) {
                // The inner maps use ordinary keys: session maps and named entries live until
                // removed or cleared, or until their layer drops out of the cache.
                viewCache = new HashMap<UUID, Map<String, Object>>();
                cache.put(layer, viewCache);
            }

            lastContextCache = viewCache;
            lastContext = layer;
            // Switching layers invalidates the remembered session map, which belongs to the
            // previous layer.
            lastSessionId = UUIDUtil.EmptyUUID;
            lastContextSessionCache = null;
        }

        return viewCache;
    }

    /*
     * Gets or creates the context session cache (from the second level hash table).
     */
    private Map<String, Object> getContextSessionCache(CollaborationLayer layer, UUID sessionId) {
        // The empty UUID is the reset value for lastSessionId, so it may not be used as a real
        // session key.
        if (sessionId.equals(UUIDUtil.EmptyUUID)) {
            throw new IllegalArgumentException("Session id may not be empty");
        }

        Map<UUID, Map<String, Object>> contextCache = getContextCache(layer);

        // Attempt to re-use the last session cache
        Map<String, Object> contextSessionCache;
        // Relies on lastSessionId never being null; every reset uses the empty UUID, never null.
        if (lastSessionId.equals(sessionId)) {
            contextSessionCache = lastContextSessionCache;
        } else {
            // Look-up the session cache (create if it doesn't exist)
            contextSessionCache = contextCache.get(sessionId);
            if (contextSessionCache == null) {
                contextSessionCache = new HashMap<String, Object>();
                contextCache.put(sessionId, contextSessionCache);
            }
            lastSessionId = sessionId;
            lastContextSessionCache = contextSessionCache;
        }

        return contextSessionCache;
    }

    /**
     * Adds an item to the cache for a given CollaborationLayer, session id, and item name.  If one exists it is overwritten.
     * 
     * @param layer Associated context.
     * @param sessionId The session id to use as part of the cache key.
     * @param objectName Specifies a name to use as part of the cache key.
     * @param item Item to be cached.
     */
    public void add(CollaborationLayer layer, UUID sessionId, String objectName, Object item) {
        if (layer == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (item == null) {
            throw new IllegalArgumentException("item cannot be null");
        }

        getContextSessionCache(layer, sessionId).put(objectName, item);
    }

    /**
     * Gets an item from the cache.
     * 
     * @param layer Associated context.
     * @param sessionId The session id to use as part of the cache key.
     * @param objectName Specifies a name to use as part of the cache key.
     * @return Object from the cache
     */
    public Object get(CollaborationLayer layer, UUID sessionId, String objectName) {
        if (StringUtil.isNullOrEmpty(objectName)) {
            throw new IllegalArgumentException("Object name may not be null or empty");
        }

        return getContextSessionCache(layer, sessionId).get(objectName);
    }

    /**
     * Gets an item as a specified type from the cache.  The unsafe cast may cause an exception to be thrown if the object
     * is returned as an incorrect type.
     * 
     * @param layer Associated context.
     * @param sessionId The session id to use as part of the cache key.
     * @param objectName Specifies a name to use as part of the cache key.
     * @return Object from the cache 
     */
    @SuppressWarnings("unchecked")
    public <T> T getAs(CollaborationLayer layer, UUID sessionId, String objectName) {
        return (T) get(layer, sessionId, objectName);
    }

    /**
     * Removes an item from the cache.
     * 
     * @param layer Associated context.
     * @param sessionId The session id to use as part of the cache key.
     * @param objectName Specifies a name to use as part of the cache key.
     * @return true if the item removal was successful, false otherwise.
     */
    public boolean remove(CollaborationLayer layer, UUID sessionId, String objectName) {
        if (StringUtil.isNullOrEmpty(objectName)) {
            throw new IllegalArgumentException("objectName may not be null or empty");
        }

        return getContextSessionCache(layer, sessionId).remove(objectName) != null;
    }

    /**
     * Remove all items within the cache for a given CollaborationLayer and session id (but leaves other session ids for that
     * collaboration layer untouched).
     * 
     * @param layer Associated context.
     * @param sessionId The session id to clear cache.
     */
    public void clear(CollaborationLayer layer, UUID sessionId) {
        getContextSessionCache(layer, sessionId).clear();
    }

    /**
     * Removes all items for the given CollaborationLayer.
     * 
     * @param layer Associated context.
     */
    public void clear(CollaborationLayer layer) {
        // The remembered context map stays valid after clear because the same map instance is
        // emptied, not replaced.
        getContextCache(layer).clear();

        // Forget the cached session lookup, which no longer belongs to the cleared context cache
        lastSessionId = UUIDUtil.EmptyUUID;
        lastContextSessionCache = null;
    }

    /**
     * Removes all items for the ToolCache.
     */
    public void clear() {
        cache.clear();

        // Forget the cached lookups, which no longer belong to the cache
        lastContext = null;
        lastContextCache = null;
        lastSessionId = UUIDUtil.EmptyUUID;
        lastContextSessionCache = null;
    }
}
