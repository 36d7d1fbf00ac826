/**
 * Shares two constant int arrays with any class that implements it.
 */
interface GameTables 
{
	/**
	 * ITEM_PRICE holds four entries and ITEM_LINE_ID_ADD holds eight.
	 */
	public static final int ITEM_PRICE[] = { 20, 15, 50, 100 }, 
			ITEM_LINE_ID_ADD[] =new int[] {  30, 30, 30, 50, 30, 30, 30, 30 };
}
