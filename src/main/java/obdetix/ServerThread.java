/*
 * Deals and scores five-card draw poker hands, and runs the game's server round-trips on a
 * background thread. shuffleDeck fills deck, dealCards copies cards from it into hand, and
 * evaluateHand runs the hand checks from best to worst, each of which marks in held the cards that
 * make its result. Each start method sets the shared action, query and requestType fields and then
 * starts a new thread on this object, whose run sends the request and picks a reply handler by
 * action and query prefix. Several handlers start a follow-up request, so one player action
 * becomes a chain that ends in the stats reply, which picks the screen from requestType. bindGame
 * has to run before any reply or command is handled, because screen stays null until then.
 */
package obdetix;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ServerThread extends Thread implements CommandListener
{
	/**
	 * Result codes returned by evaluateHand, from weakest to strongest; payoutFor maps each one to
	 * a multiplier.
	 */
	public final byte onePair = 0;
	public final byte twoPair = 1;
	public final byte threeOfAKind = 2;
	public final byte straight = 3;
	public final byte flush = 4;
	public final byte fullHouse = 5;
	public final byte fourOfAKind = 6;
	public final byte straightFlush = 7;
	public final byte royalFlush = 8;
	
	public static final int TIMEOUT_MS = 30000;
	/**
	 * BALANCE, WITHDRAW and DEPOSIT also go into bank queries as the letter after "ac=", where run
	 * matches them. Every letter here is used as a requestType value that picks the screen after
	 * the stats reply.
	 */
	public static final char BALANCE_ACTION = 'b';
	public static final char WITHDRAW_ACTION = 'w';
	public static final char DEPOSIT_ACTION = 'd';
	public static final char LOGIN_ACTION = 'l';
	public static final char COLLECT_JACKPOT = 'j';
	public static final char SHOW_JACKPOT = 'p';
	
	private ObdeTix game;
	private ObdeTixCanvas screen;
	/**
	 * Every start method and run set this to true, and run and handleStatsReply act on a reply
	 * only while it is still true.
	 */
	public boolean requestPending = false;
	
	private Thread worker = null;
	/**
	 * The start methods write these and the worker's run reads them. A chained request overwrites
	 * them only from inside a handler, after run has already dispatched on them.
	 */
	private String query = "";
	private String action = "";
	/**
	 * Picks the screen shown by the final stats reply. It carries over between chained requests
	 * unless a step overwrites it.
	 */
	public char requestType = ' ';
	
	public Form mainForm;
	public TextField nameField;
	public TextField passwordField;
	
	/**
	 * deck holds card values 0 to 51, where value % 13 is the rank and value / 13 the suit, 0 to
	 * 3. The straight checks count rank 0 as the ace, high or low. hand holds five values, and
	 * held flags the cards that make the last evaluated result.
	 */
	public int deck[];
	public int hand[];
	public boolean held[];
	/**
	 * Next deck position to deal. shuffleDeck resets it and dealCards advances it.
	 */
	public int dealIndex;

	public ServerThread(ObdeTix processor)
	{
		deck = new int[52];
		hand = new int[5];
		held = new boolean[5];
		game = processor;
	}
	
	/**
	 * Must run after game.gameScreen exists and before any reply or command arrives, since the
	 * handlers dereference screen.
	 */
	public void bindGame()
	{
		screen = game.gameScreen;
	}
	
	public void commandAction(Command command, Displayable displayable) 
	{
		screen.handleCommandLabel(command.getLabel());
	}
	
	/**
	 * Splits at each single space, sizing the array in a first pass as the number of spaces plus
	 * one. "a b c" gives three entries, "a  b" gives "a", "" and "b", and a string without spaces
	 * comes back as a one-element array.
	 */
	public String[] split(String toSplit)
	{
		int count = 0;
		int index = 0;
		
		String remainder = toSplit;	
		
		do
		{
			index = remainder.indexOf(' ');
			
			if(index != -1)
			{
				remainder = remainder.substring(index + 1, remainder.length());
				count++;
			}
		} while(index != -1);
		
		count++;
		
		String[] toReturn = new String[count];
		remainder = toSplit;
		index = 0;
		count = 0;
		
		do
		{
			index = remainder.indexOf(' ');
			
			if(index != -1)
			{
				toReturn[count] = remainder.substring(0, index);
				remainder = remainder.substring(index + 1, remainder.length());
				count++;
			}
		} while(index != -1);
		toReturn[count] = remainder;
			
		return toReturn;
	}
	
	
	// Places each card in a randomly chosen free slot of the deck.
	public void shuffleDeck()
	{	
		// Seeded from the clock, so two shuffles in the same millisecond produce the same deck.
		Random rand = new Random(System.currentTimeMillis());
		int cursor = 1;
		int card = 0;
	
		dealIndex = 0;
		
		// -1 marks a free slot, and the walk below counts only these.
		for(int empty = 0; empty < 52; empty++)  
			deck[empty] = -1;
		
		while(card < 52)
		{
			// cursor runs from 1 to 52 - card, the number of slots still free, and the walk stops
			// on the cursor-th free slot. For the first card, cursor 3 stops at index 2.
			cursor = Math.abs(rand.nextInt()) % (52 - card) + 1;
			int index = 0;
			int counted = 0;
			
			do
			{
				if(deck[index] == -1)  
					counted++;
				
				if(counted != cursor)
					index++;
			}
			while(counted != cursor);
			
			deck[index] = card;
			card++;
		}
	}

	/**
	 * Fills every position whose cardsToKeep flag is false, or all five when dealAll is set,
	 * taking cards from deck at dealIndex. cardsToKeep is read before dealAll, so it needs five
	 * entries even for a full deal.
	 */
	public void dealCards(boolean dealAll, boolean[] cardsToKeep)
	{
		for(int cursor = 0; cursor < 5; cursor++)
		{
			if(!cardsToKeep[cursor] || dealAll)
			{	
				hand[cursor] = deck[dealIndex++];
			}
		}
	}

	/**
	 * card is a position 0 to 4 in hand, not a card value.
	 */
	public int rankOf(int card)
	{
		return hand[card] % 13;
	}

	public int suitOf(int card)
	{
		return hand[card] / 13;
	}

	public boolean isRedSuit(int card)
	{
		int suit = suitOf(card);
		
		return (suit == 1 || suit == 2);
	}

	/**
	 * Multiplier for a result code. The -10 and -1 codes from evaluateHand pay 0, like any other
	 * unlisted value.
	 */
	public int payoutFor(int result)
	{
		switch(result)
		{
			case onePair:
				return 2;
			
			case twoPair:
				return 4;
			
			case threeOfAKind:
				return 6;
			
			case straight:
				return 8;
			
			case flush:
				return 12;
			
			case fullHouse:
				return 15;
			
			case fourOfAKind:
				return 25;
			
			case straightFlush:
				return 50;
			
			case royalFlush:
				return 250;
		}
		
		return 0;
	}

	/**
	 * Clears held first, then tests from strongest to weakest so that a hand gets its best result.
	 * The order matters because weaker checks also match stronger hands: checkTwoPair also accepts
	 * four of a kind, for example. Returns -10 for a pair below jacks and -1 for nothing.
	 */
	public int evaluateHand()
	{
		for(int i = 0; i < 5; i++)
			held[i] = false;

		if(isRoyalFlush())
			return royalFlush;

		if(isStraightFlush())
			return straightFlush;

		if(hasSameKind(4))
			return fourOfAKind;

		if(isFullHouse())
			return fullHouse;

		if(isFlush())
			return flush;

		if(isStraight())
			return straight;

		if(hasSameKind(3))
			return threeOfAKind;

		if(checkTwoPair())
			return twoPair;

		if(checkPairs(false))
			return onePair;

		// a pair lower than jacks
		if(checkPairs(true)) 
			return -10;
		
		return -1;
	}

	// Pairs of aces or jacks and higher always count; lower pairs only when includeLowPairs is set.
	public boolean checkPairs(boolean includeLowPairs)
	{
		int count = 0;

		// count counts the cards of the outer card's rank, the card itself included, so reaching 2
		// means a pair. High ranks (0 and 10 to 12) mark both cards held; low ranks count only
		// when includeLowPairs is set and are never marked. Ranks 10, 10, 4, 7, 2 return true at
		// the second inner step, with cards 0 and 1 held.
		for(int outCards = 0; outCards < hand.length; outCards++)
		{
			for(int inCards = 0; inCards < hand.length; inCards++)
			{
				if(rankOf(outCards) == rankOf(inCards))
					if(rankOf(outCards) == 0 || rankOf(outCards) >= 10)
					{
						if(outCards != inCards) 
							held[outCards] = true;
						
						if(outCards != inCards)
							held[inCards] = true;
						
						count++;
					}
				
					else if(includeLowPairs)
						count++;
				
				if(count == 2)
					return true;    
			}
			count = 0;
		}

		for(int i = 0; i < 5; i++)
			held[i] = false;

		return false;
	}

	public boolean checkTwoPair()
	{
		int count = 0;
		int pairs = 0;

		// Counts the cards that share their rank with at least one other card, and exactly four
		// such cards means two pairs. Ranks 3, 3, 8, 8, 5 give 4 and a full house gives 5. Four of
		// a kind also gives 4, so evaluateHand must test it first.
		for(int outCards = 0; outCards < hand.length; outCards++)
		{
			for(int inCards = 0; inCards < hand.length; inCards++)
			{
				if(rankOf(outCards) == rankOf(inCards))
				{
					if(outCards != inCards) 
						held[outCards] = true;
					
					count++;
				}
			}
			
			if(count > 1)
				pairs++;
			
			count = 0;
		}

		if(pairs == 4)
			return true;

		for(int i = 0; i < 5; i++)
			held[i] = false;

		return false;
	}

	public boolean hasSameKind(int number)
	{
		// Returns as soon as one card has number cards of its rank, itself included, marking the
		// matched cards held. Ranks 6, 2, 6, 6, 9 with number 3 stop at card 0, with cards 0, 2
		// and 3 held.
		int count = 0;

		for(int i = 0; i < hand.length; i++)
		{
			for(int i2 = 0; i2 < hand.length; i2++)
			{
				if(rankOf(i) == rankOf(i2))
				{
					if(i != i2) 
						held[i] = true;  
					
					if(i != i2) 
						held[i2] = true;
					
					count++;
				}

				if(count == number)
					return true;  
			}
			count = 0;
		}

		for(int i = 0; i < 5; i++)
			held[i] = false;

		return false;
	}

	public boolean isStraight()
	{
		int value[] = new int[5];
		boolean retVal = true;

		// The ace moves from 0 to 13, and an insertion sort then orders the values, so a straight
		// is five values each one above the last.
		for(int fill = 0; fill < hand.length; fill++)
		{
			value[fill] = rankOf(fill);
			
			if(value[fill] == 0)
				value[fill] = 13;
		}

		for(int sortOutter = 1; sortOutter < value.length; sortOutter++)
			for(int sortInner = sortOutter; sortInner != 0; sortInner--)
			{
				if(value[sortInner] < value[sortInner - 1])
				{
					int temp = value[sortInner];
					value[sortInner] = value[sortInner - 1];
					value[sortInner - 1] = temp;
				}
			}

		for(int i = 0; i < value.length - 1; i++)
		{
			if(value[i] != value[i + 1] - 1)
				retVal = false;
		}

		// retry with the ace counted low
		if(retVal == false && value[value.length - 1] == 13)
		{
			// Shifting right drops the ace from the top, and writing 0 at the front puts it back
			// as the lowest card. A, 2, 3, 4, 5 sorts to 1, 2, 3, 4, 13 and becomes 0, 1, 2, 3, 4.
			for(int shift = value.length - 1; shift > 0; shift--)
				value[shift] = value[shift - 1];
			value[0] = 0;

			retVal = true;
			for(int i = 0; i < value.length - 1; i++)
			{
				if(value[i] != value[i + 1] - 1)
					retVal = false;
			}
		}

		if(retVal)
			for(int i = 0; i < 5; i++)
				held[i] = true;

		return retVal;
	}

	public boolean isFlush()
	{
		int compareSuit;

		// Compares each other card's suit with card 0's, and holds all five only when every suit
		// matches.
		for(int i = 1; i < hand.length; i++)
		{
			compareSuit = suitOf(i);
			if(compareSuit != suitOf(0))
			{
				return false;
			}
		}
		
		for(int i = 0; i < 5; i++)
			held[i] = true;

		return true;
	}

	public boolean isFullHouse()
	{
		int count = 0;
		int pairs = 0;

		// Uses the same count as checkTwoPair, but here five cards sharing a rank with another
		// card means a three and a pair, such as ranks 4, 4, 4, 9, 9. Four of a kind reaches only
		// 4.
		for(int outCards = 0; outCards < hand.length; outCards++)
		{
			for(int inCards = 0; inCards < hand.length; inCards++)
			{
				if(rankOf(outCards) == rankOf(inCards))
					count++;
			}
			
			if(count > 1)
				pairs++;
			
			count = 0;
		}

		if(pairs == 5)
		{
			for(int i = 0; i < 5; i++)
				held[i] = true;
			
			return true;
		}
		
		return false;
	}

	public boolean isStraightFlush()
	{
		if(isStraight() && isFlush())
		{
			for(int i = 0; i < 5; i++)
				held[i] = true;
			
			return true;
		}
		
		return false;
	}

	public boolean isRoyalFlush()
	{
		int value[] = new int[5];

		for(int fill = 0; fill < hand.length; fill++)
		{
			value[fill] = rankOf(fill);
			if(value[fill] == 0)
				value[fill] = 13;
		}

		for(int sortOutter = 1; sortOutter < value.length; sortOutter++)
		for(int sortInner = sortOutter; sortInner != 0; sortInner--)
		{
			if(value[sortInner] < value[sortInner - 1])
			{
				int temp = value[sortInner];
				value[sortInner] = value[sortInner - 1];
				value[sortInner - 1] = temp;
			}
		}

		// The sorted values put the lowest card first, with the ace as 13. A straight flush whose
		// lowest value is 9 therefore runs 9 to 13, and an ace-low straight flush sorts to 1 and
		// is rejected.
		if(isStraightFlush() && value[0] == 9)
		{
			for(int i = 0; i < 5; i++)
				held[i] = true;
			
			return true;
		}
		
		return false;
	}

	public String formatMoney(long number, boolean trim)
	{
		// Works on the digits of the absolute value, then puts "-" and "$" in front. 8 or 9 digits
		// are cut, not rounded, to two decimals with M, so 12345678 gives "$12.34M" and 123456789
		// gives "$123.45M". 10 or more digits keep the first digit and the next two with B, so
		// 1234567890 gives "$1.23B".
		boolean negative = (number < 0);

		String working = Long.toString(Math.abs(number));
		String buf = "";
		int length = working.length();

		if(working.length() >= 10)
		{
			buf = working.substring(0,1) + "." + working.substring(1,3) + "B";
		}
		
		else if(working.length() >= 9)
		{
			buf = working.substring(0,3) + "." + working.substring(3,5) + "M";
		}
		
		else if (working.length() >= 8)
		{
			buf = working.substring(0,2) + "." + working.substring(2,4) + "M";
		}
			
		else if(trim) 	
			buf = working;

		else
		{
			// Shorter amounts get a comma every three digits from the right, or none when trim is
			// set. 1234567 has (7 - 1) / 3 = 2 groups, ",234,567", and a leading "1" of 7 - 6
			// digits, giving "1,234,567".
			for(int i = 0; i < (length - 1) / 3; i++)
				buf = "," + working.substring(length - (i + 1) * 3, length - i * 3) + buf;
			
			buf = working.substring(0, working.length() - (((working.length() - 1)/3)) * 3) + buf;
		}

		return ((negative) ? "-" : "") + "$" + buf;
	}
	
	/**
	 * On success, stores the tag and token from the reply's first two segments, turns on compete
	 * mode, saves and chains a stats request whose reply shows the login message. On failure,
	 * shows the server's message, or the connect error if it is empty, and wipes the stored token
	 * and tag.
	 */
	private void handleAccountReply(int resultCode, CasinoFeed feed)
	{
		String result = "";
		
		if(resultCode == 0)
		{
			if(feed.hasMoreSegments()) 
				game.playerTag = feed.nextSegment();
			
			if(feed.hasMoreSegments()) 
				game.userToken = feed.nextSegment();
			
			game.competeMode = true;
			game.tutorialSeen = true;			
			game.saveState();
			
			startSaveState(false, false);
		}
		else
		{
			result = feed.getResultMessage();
			
			if(result.length() == 0) result = screen.texts[screen.textConnectError];
			
			game.userToken = "";
			game.playerTag = "";
			game.saveState();
			
			screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, result, false);
		}		
	}
	
	/**
	 * On success, stores the online balance and jackpot from the first two values, saves and
	 * chains a stats request. That reply shows the withdraw or balances screen, according to the
	 * requestType set by startBet.
	 */
	private void handleBalanceReply(int resultCode, CasinoFeed feed)
	{
		String result = "";
		
		if(resultCode == 0)
		{
			if(feed.hasMoreValues())	
				game.onlineBalance = feed.nextValue();
			
			if(feed.hasMoreValues())	
				game.jackpotAmount = feed.nextValue();
			
			game.saveState();
			startSaveState(false, false);
		}
		else
		{
			result = feed.getResultMessage();
			
			if(result.length() == 0) 
				result = screen.texts[screen.textConnectError];
			
			screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, result, false);
		}
	}
	
	/**
	 * Success moves no money locally. A positive amount and transfer id start startCredit for that
	 * id, whose reply updates the balances; a zero or missing value shows the connect error
	 * instead.
	 */
	private void handleTransferReply(int resultCode, CasinoFeed feed)
	{
		String result = "";
		int transferId = 0;
		int amount = 0;
		
		if(resultCode == 0)
		{
			if(feed.hasMoreValues())	
				amount = feed.nextValue();
			
			if(feed.hasMoreValues())	
				transferId = feed.nextValue();
			
			if(amount > 0 && transferId > 0)
			{
				startCredit(transferId);
			}
			else
			{
				screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, screen.texts[screen.textConnectError], false);
			}
		}
		else
		{
			result = feed.getResultMessage();
			
			if(result.length() == 0) 
				result = screen.texts[screen.textConnectError];
			
			screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, result, false);
		}
	}
	
	/**
	 * Reads the amount, the new online balance and the jackpot, then takes the direction from the
	 * lowercased first letter of the next segment. A withdrawal adds the amount to localBank and a
	 * deposit subtracts it, so withdrawing 500 with localBank at 1000 leaves 1500.
	 */
	private void handleCreditReply(int resultCode, CasinoFeed feed)
	{
		String result = "";
		int balance = 0;
		int amount = 0;
		char direction = ' ';
		
		if(resultCode == 0)
		{
			if(feed.hasMoreValues())	
				amount = feed.nextValue();
			
			if(feed.hasMoreValues())	
				balance = feed.nextValue();
			
			if(feed.hasMoreValues())	
				game.jackpotAmount = feed.nextValue();
			
			if(feed.hasMoreSegments())
			{
				result = feed.nextSegment().toLowerCase();
				direction = result.charAt(0);
			}
			
			if(amount > 0 && (direction == WITHDRAW_ACTION || direction == DEPOSIT_ACTION))
			{
				if(direction == WITHDRAW_ACTION)	
				{
					game.onlineBalance = balance;
					game.localBank += amount;
				}					
				else if(direction == DEPOSIT_ACTION)	
				{
					game.onlineBalance = balance;
					game.localBank -= amount;
				}					

				game.saveState();
				
				// After a withdrawal, the stats reply that follows now goes to the balances branch
				// instead of the withdraw screen.
				requestType = BALANCE_ACTION;
				startSaveState(false, false);
			}
			else
			{
				screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, screen.texts[screen.textConnectError], false);
			}
		}
		else
		{
			result = feed.getResultMessage();
			
			if(result.length() == 0) 
				result = screen.texts[screen.textConnectError];
			
			screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, result, false);
		}
	}
	
	/**
	 * The reply holds a jackpot value followed by tagged segments. m is followed by a message; b
	 * and g are followed by an ad id value and a segment that is passed to feed.loadAd.
	 */
	private void handleStatsReply(int resultCode, CasinoFeed feed)
	{
		String message = "";
		
		if(resultCode == 0)
		{
			int errorCounter = 20;
			char statToken;
			String stringValue = "";
			int intValue = 0;
			
			// These counters were just sent by startSaveState, the only method that issues the
			// "st" action, so they restart from zero.
			game.launchCount = 0;
			game.handsPlayed = 0;
			game.totalWins = 0;
			game.totalBets = 0;
			game.coinsBet = 0;
			game.coinsWon = 0;
			game.totalBankVisits = 0;
			game.totalGameAdViews = 0;
			
			if(feed.hasMoreValues())	
				game.jackpotAmount = feed.nextValue();
			
			while(feed.hasMoreSegments())
			{
				// At most 20 segments are taken as tags, which bounds the loop even if the feed
				// keeps reporting more segments.
				if(errorCounter-- > 0)
					stringValue = feed.nextSegment();
				else
					break;
				
				statToken = stringValue.charAt(0);

				if(statToken == 'm' && feed.hasMoreSegments())
				{
					message = feed.nextSegment();
				}
				else if(statToken == 'b' || (statToken == 'g' && feed.hasMoreValues() && feed.hasMoreSegments()))
				{
					intValue = feed.nextValue();

					// The new id is stored, the view counter reset and the cached image dropped
					// only when loadAd succeeds.
					if(feed.loadAd(feed.nextSegment(), game, (statToken == 'b')))
					{
						if(statToken == 'b')
						{
							game.bankAdId = intValue;
							game.hasBankAd = true;
							game.bankVisits = 0;
							screen.bankAdImage = null;
							System.gc();
						}
						else
						{
							game.gameAdId = intValue;
							game.hasGameAd = true;
							game.gameAdViews = 0;
							screen.gameAdImage = null;
							System.gc();
						}						
					}
				}
			}
			
			game.saveState();
		}

		// Runs even after a failed reply, so a pending request still ends on a screen. A balance
		// below 2000 shows the low-bank text, and a server message takes precedence over both.
		if(requestPending)
		{	
			if(requestType == WITHDRAW_ACTION)
			{
				if(message.length() > 0) 
					screen.showMessage(ObdeTixCanvas.SCREEN_WITHDRAW_NOTICE, message, false);
				else if(game.onlineBalance < 2000) 
					screen.showMessage(ObdeTixCanvas.SCREEN_WITHDRAW_NOTICE, screen.texts[screen.textBankLow], false);
				else 
					screen.showWithdrawScreen();
			}
			else if(requestType == LOGIN_ACTION)
			{
				screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, screen.texts[screen.textLoginSuccess] + game.playerTag + "." + 
													(message.length() > 0 ? " \n" + message : ""), false);
			}
			else if(requestType == SHOW_JACKPOT)
			{
				screen.showJackpotMessage(false, message);
			}
			else if(requestType == COLLECT_JACKPOT)
			{
				screen.showJackpotMessage(true, message);
			}
			else
			{
				if(message.length() > 0) 
					screen.showMessage(ObdeTixCanvas.SCREEN_BALANCES_NOTICE, message, false);
				else if(game.onlineBalance < 2000) 
					screen.showMessage(ObdeTixCanvas.SCREEN_BALANCES_NOTICE, screen.texts[screen.textBankLow], false);
				else 
					screen.showBalancesScreen();
			}
		}
	}
	
	/**
	 * Runs on the worker thread that each start method creates, and fetchStatus returns the result
	 * code the handlers check. The reply is handled only while requestPending is still true.
	 */
	public void run()
	{
		CasinoFeed reply = new CasinoFeed();
		
		requestPending = true;
		int resultCode = reply.fetchStatus(action, query);
	
		if(requestPending)
		{
			// Any successful contact resets launchesSinceContact, and every handled reply clears
			// screen.requestStartTime.
			if(resultCode == 0) game.launchesSinceContact = 0;
			screen.requestStartTime = 0;
						
			// action is only ever assigned from these same literals, so comparing with == matches
			// them.
			if(action == "l") handleAccountReply(resultCode, reply);	
			else if(action == "st") handleStatsReply(resultCode, reply);	
			else if(action == "b")
			{
				// Bank replies are told apart by the first four characters of the query: "ac=b"
				// for a balance, "ac=w" or "ac=d" for a transfer and "ac=c" for a credit.
				if(query.substring(0,4).compareTo("ac=" + BALANCE_ACTION) == 0) handleBalanceReply(resultCode, reply);	
				else if(query.substring(0,4).compareTo("ac=" + WITHDRAW_ACTION) == 0 || query.substring(0,4).compareTo("ac=" + DEPOSIT_ACTION) == 0) handleTransferReply(resultCode, reply);	
				else if(query.substring(0,4).compareTo("ac=c") == 0) handleCreditReply(resultCode, reply);	
				else screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, screen.texts[screen.textConnectError], false);
			}
			else screen.showMessage(ObdeTixCanvas.SCREEN_BANK_NOTICE, screen.texts[screen.textConnectError], false);
		}
	}
	
	/**
	 * The name and password are added to the query only when a screen name is given.
	 */
	public void startLogin(String screenName, String password)
	{
		action = "l";
		query = "gm=vp";
		requestType = LOGIN_ACTION;
		
		if(screenName.length() > 0) query += "&sn=" + screenName + "&pw=" + password;
		
		requestPending = true;
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * Sends the local bank with a balance request. withdraw only changes requestType, which picks
	 * the withdraw screen instead of the balances screen at the end of the chain.
	 */
	public void startBet(boolean withdraw)
	{
		action = "b";
		query = "ac=" + BALANCE_ACTION + "&gm=vp&ut=" + game.userToken + "&lb=" + game.localBank;
		requestType = withdraw ? WITHDRAW_ACTION : BALANCE_ACTION;
		
		requestPending = true;
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * requestType is set first because its letter, 'd' or 'w', becomes the ac value in the query.
	 * amountString is sent as given.
	 */
	public void startDebitOrWin(String amountString, boolean deposit)
	{
		action = "b";
		requestType = deposit ? DEPOSIT_ACTION : WITHDRAW_ACTION;
		query = "ac=" + requestType + "&gm=vp&ut=" + game.userToken + "&am=" + amountString;
		
		requestPending = true;
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * Leaves requestType at the deposit or withdraw letter set by startDebitOrWin, and
	 * handleCreditReply changes it afterwards.
	 */
	public void startCredit(long transferID)
	{
		action = "b";
		query = "ac=c&gm=vp&ut=" + game.userToken + "&id=" + transferID;
		
		requestPending = true;
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * Sends the counters as bar-separated lists: st carries launches, wins, bets, coins bet and
	 * coins won; ad carries the ad ids and view counts; x and y carry the ad widths and heights; p
	 * carries hands played. With announce set, requestType becomes collect when exit is set and
	 * show otherwise; without announce it stays as the earlier request left it.
	 */
	public void startSaveState(boolean exit, boolean announce)
	{
		String qaState = "&ad=" + game.bankAdId + "|" + "|" + game.bankVisits + "|" + game.totalBankVisits + "|" + game.gameAdId + "|" + game.gameAdViews + "|" + game.totalGameAdViews;
		
		String move = "&st=" + game.launchCount + "|" + game.totalWins + "|" + game.totalBets + "|" + game.coinsBet + "|" + game.coinsWon;
		move += qaState;
		move += "&x=" + game.bankAdWidth + "|" + game.gameAdWidth;
		move += "&y=" + game.bankAdHeight + "|" + game.gameAdHeight;
		
		String sendState = "&p=" + game.handsPlayed;
		
		if(exit) sendState += "&wp=y";
		
		if(announce) requestType = exit ? COLLECT_JACKPOT : SHOW_JACKPOT;
		
		action = "st";
		
		query = "gm=vp&ut=" + game.userToken + sendState + move;
		
		requestPending = true;
		worker = new Thread(this);
		worker.start();
	}

}
