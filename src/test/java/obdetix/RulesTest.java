/*
 * Unit checks on a ServerThread built with a null argument and no phone. They cover hand ranking
 * and the cards evaluateHand marks held, payouts by rank, shuffling and dealing, money formatting,
 * and splitting text at spaces. All tests share one instance, and each helper rewrites the parts
 * it uses.
 */
package obdetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hand ranking, the deck, money and word splitting that the jobs rest on. */
public class RulesTest {
    private final ServerThread cards = new ServerThread(null);

    // cards are suit * 13 + rank, rank 0 the ace and 10 to 12 the jack, queen and king; the
    // hands are ranked one after the other, as the game ranks them
    private int rank(int... hand) {
        // Overwrites the shared hand, so each call ranks only the cards just given.
        System.arraycopy(hand, 0, cards.hand, 0, 5);
        return cards.evaluateHand();
    }

    @Test
    public void handsAreRankedAndTheWinningCardsHeld() {
        assertEquals(cards.royalFlush, rank(9, 10, 11, 12, 0));
        assertEquals(cards.straightFlush, rank(14, 15, 16, 17, 18));
        assertEquals(cards.fourOfAKind, rank(4, 17, 30, 43, 2));
        assertArrayEquals(new boolean[] {true, true, true, true, false}, cards.held);
        assertEquals(cards.fullHouse, rank(4, 17, 30, 2, 15));
        assertEquals(cards.flush, rank(26, 28, 31, 33, 36));
        // 9, 23, 37, 51 and 13 are ten, jack, queen, king and ace, so an ace-high run counts. 0,
        // 14, 28, 42 and 4 run from ace to five, so an ace-low run counts too.
        assertEquals(cards.straight, rank(9, 23, 37, 51, 13));
        assertEquals(cards.straight, rank(0, 14, 28, 42, 4));
        assertEquals(cards.threeOfAKind, rank(6, 19, 32, 0, 2));
        assertArrayEquals(new boolean[] {true, true, true, false, false}, cards.held);
        // For two pair the held flags cover both pairs, the first four cards, and leave the odd
        // ace.
        assertEquals(cards.twoPair, rank(6, 19, 2, 15, 0));
        assertArrayEquals(new boolean[] {true, true, true, true, false}, cards.held);
        assertEquals(cards.onePair, rank(11, 24, 2, 4, 6));
        assertArrayEquals(new boolean[] {true, true, false, false, false}, cards.held);
        // 3 and 16 are a pair of fours, which ranks -10, below onePair. The last hand runs king,
        // ace, two, three, four, and because the run wraps past the king it ranks -1, not a
        // straight.
        assertEquals(-10, rank(3, 16, 0, 7, 9));
        assertEquals(-1, rank(0, 15, 30, 45, 8));
        assertArrayEquals(new boolean[5], cards.held);
        assertEquals(-1, rank(12, 13, 27, 41, 3));
    }

    @Test
    public void payoutsMultiplyWinsAndLossesPayNothing() {
        assertEquals(2, cards.payoutFor(cards.onePair));
        assertEquals(250, cards.payoutFor(cards.royalFlush));
        assertEquals(0, cards.payoutFor(-10));
        assertEquals(0, cards.payoutFor(-1));
    }

    @Test
    public void theDeckHoldsEachCardOnceAndTheDrawReplacesOnlyCardsNotKept() {
        cards.shuffleDeck();
        boolean[] seen = new boolean[52];
        for (int card : cards.deck)
            seen[card] = true;
        for (boolean each : seen)
            assertEquals(true, each);

        // A fresh deal takes deck[0] to deck[4]. The draw then replaces the second and fourth
        // cards with deck[5] and deck[6], which leaves dealIndex at 7.
        cards.dealCards(true, new boolean[] {true, true, true, true, true});
        assertArrayEquals(java.util.Arrays.copyOf(cards.deck, 5), cards.hand);
        cards.dealCards(false, new boolean[] {true, false, true, false, true});
        assertArrayEquals(new int[] {cards.deck[0], cards.deck[5], cards.deck[2], cards.deck[6], cards.deck[4]}, cards.hand);
        assertEquals(7, cards.dealIndex);
    }

    @Test
    public void moneyIsGroupedShortenedAndSigned() {
        assertEquals("$50", cards.formatMoney(50, false));
        assertEquals("$1,000", cards.formatMoney(1000, false));
        assertEquals("$123,456", cards.formatMoney(123456, false));
        assertEquals("$1,234,567", cards.formatMoney(1234567, false));
        // Large amounts are shortened and truncated, not rounded: 123456789 gives $123.45M, not
        // $123.46M.
        assertEquals("$12.34M", cards.formatMoney(12345678, false));
        assertEquals("$123.45M", cards.formatMoney(123456789, false));
        assertEquals("$1.23B", cards.formatMoney(1234567890L, false));
        // With true, the digits are not grouped.
        assertEquals("$123456", cards.formatMoney(123456, true));
        assertEquals("-$2,500", cards.formatMoney(-2500, false));
    }

    @Test
    public void textSplitsIntoWordsAtEachSpace() {
        assertArrayEquals(new String[] {"GOOD", "LUCK!"}, cards.split("GOOD LUCK!"));
        // Each single space splits, so two spaces give an empty word, and newlines stay inside the
        // words.
        assertArrayEquals(new String[] {"A", "\nB", "", "\rC"}, cards.split("A \nB  \rC"));
        assertArrayEquals(new String[] {"ONE"}, cards.split("ONE"));
    }
}
