/*
 * A queued library query and the callback waiting for its result.
 */
package unnamed;

class PendingLookup
{
    LibraryQuery query;
    LookupCallback callback;
}
