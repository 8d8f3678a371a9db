/*
 * Checks that isStandard accepts only readings strictly below the driver threshold, so the
 * threshold itself already fails, and that convertAlcoholConcentrationToBlood turns 0.25 into
 * 0.05.
 */
package com.belmevex.workhour.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmevex.workhour.data.global.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlcoholUtilsTest {
    @Test
    public void theStandardEndsAtTheDriversThreshold() {
        // The application is handed to ContextHolder before any check.
        ContextHolder.initial(RuntimeEnvironment.getApplication());
        // driver_abnormal_alcohol_value is 0.15 mg/L
        assertTrue(AlcoholUtils.isStandard(0.14f));
        assertFalse(AlcoholUtils.isStandard(0.15f));
        assertFalse(AlcoholUtils.isStandard(0.16f));
        assertTrue(AlcoholUtils.isStandard(0f));
        // The converter is checked at one point only, to within a millionth.
        assertEquals(0.05f, AlcoholUtils.convertAlcoholConcentrationToBlood(0.25f), 1e-6f);
    }
}
