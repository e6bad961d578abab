package com.smartfoxserver.analytics;

import java.util.List;

/**
 * Where collectors and samplers write their data points (LogoutData, PerformanceData). A failed
 * write is thrown as an unchecked exception.
 */
public interface IDataStorage
{
    void writeData(List<? extends Record> data);
}
