package com.sun.cacao.common.instrum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StatisticsTest {

    @Test
    void recordsWithoutContainerAndSharesNames() {
        Statistics ins = Statistics.getInstance();
        Counter counter = ins.createCounter("test.counter", false);
        assertSame(counter, ins.createCounter("test.counter", false));
        counter.incrementValue();
        ins.createCounter("test.counter", false).incrementValue();
        assertEquals(2, counter.getValue());

        ins.createGauge("test.gauge").addSample(4, 20);
        ins.createHighWatermark("test.mark").updateValue(7);
        ins.createHighWatermark("test.mark").updateValue(3);
        assertTrue(Arrays.asList(ins.getGauges()).contains(
            "test.gauge : samples = 4, total = 20, min = 5, max = 5, average = 5"));
        assertTrue(Arrays.asList(ins.getWatermarks()).contains("test.mark = 7"));
    }
}
