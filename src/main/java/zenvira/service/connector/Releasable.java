/*
 * A single release hook that ServiceConnector calls to tear down a replaced connection.
 */
package zenvira.service.connector;

interface Releasable {
    void release();
}
