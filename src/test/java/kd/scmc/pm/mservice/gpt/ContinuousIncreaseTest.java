/*
 * Checks that findContinuousIncreaseByProduct, given dated prices of three materials and a run
 * length of 3, keeps only the material whose prices rose at every step, so a fall or an equal
 * price rules a material out.
 */
package kd.scmc.pm.mservice.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class ContinuousIncreaseTest {

    /**
     * The date is the given day counted from the epoch at 86,400,000 ms a day, so a larger day is
     * a newer price; the long literal keeps day * 86_400_000L in long arithmetic.
     */
    private static PriceRecord record(long material, int day, String price) {
        return new PriceRecord(material, new Date(day * 86_400_000L), price);
    }

    @Test
    void findsOnlyTheMaterialWhoseThreeNewestPricesRoseEachTime() {
        List<PriceRecord> records = Arrays.asList(
                // material 1 rose 8 -> 9 -> 10 (10 against 9 must compare as numbers)
                record(1, 1, "8.00"), record(1, 2, "9.00"), record(1, 3, "10.00"),
                // material 2 rose, then fell at its newest price
                record(2, 1, "8.00"), record(2, 2, "9.00"), record(2, 3, "8.50"),
                // material 3 kept an equal price once
                record(3, 1, "5.00"), record(3, 2, "5.00"), record(3, 3, "6.00"));
        // Only the material ids of the returned records are compared, and List.of(1L) also
        // requires exactly one returned record.
        List<Long> rising = new PurOrderServiceForAIServiceImpl().findContinuousIncreaseByProduct(records, 3)
                .stream().map(PriceRecord::getMaterialid).collect(Collectors.toList());
        assertEquals(List.of(1L), rising);
    }
}
