/*
 * The run states an Instance keeps in memory and reports to listeners.
 */
package beldavex.rebase.instance;

public enum InstanceState {
    STOPPED,
    STARTING,
    RUNNING,
    SAVING,
    SAVED,
    CRASHED
}
