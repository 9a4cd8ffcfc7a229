/*
 * Records call timings for an object used through one of its interfaces. The constructor wraps the
 * object with InterfaceWrapper.wrapObject and registers this monitor as the listener. Each
 * methodInvoked callback then adds the current time, the method name and the time taken to a
 * TimeDataGrid. unwrap returns the original object, and getWrappedInstance returns the wrapper.
 */
package com.lanrerel.util;

import com.lanrerel.math.TimeDataGrid;

import java.lang.reflect.Method;
import java.util.Date;

public class PerformanceMonitor<T> extends InterfaceMonitor.Adapter implements Wrapped<T> {
    private final T objectToBeMonitored;
    private final T wrapper;
    private final TimeDataGrid<Object> grid=new TimeDataGrid<>();

    public PerformanceMonitor(Class<T> interfaceToBeMonitored,T objectToBeMonitored) {
        this.objectToBeMonitored=objectToBeMonitored;
        wrapper= InterfaceWrapper.wrapObject(objectToBeMonitored,this,interfaceToBeMonitored);
    }

    public T unwrap() {
        return objectToBeMonitored;
    }

    public T getWrappedInstance() {
        return wrapper;
    }

    public TimeDataGrid<?> getTimeDataGrid() {
        return grid;
    }

    @Override
    public void methodInvoked(Object object, Method method, Object[] args, long timeTaken, Object returnValue,
                              Throwable throwable) {
        // A point is recorded even when the call threw an exception, so failed calls appear in the
        // grid too.
        grid.addPoint(new Date(),method.getName(),timeTaken);
    }
}
