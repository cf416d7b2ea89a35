/*
 * Base class that only stores the change listener; clone() uses Object.clone, so a copy is shallow
 * and shares the same listener and field references.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.function.Consumer;

public abstract class MonitorDataImpl implements MonitorData {
    private Consumer<MonitorData> changeListener;

    @Override
    public Consumer<MonitorData> getChangeListener() {
        return this.changeListener;
    }

    @Override
    public void setChangeListener(Consumer<MonitorData> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
