package sk.dorvaro.newintervaltimerad1.comparators;

import java.util.Comparator;

import sk.dorvaro.newintervaltimerad1.db.DBTraining;
import sk.dorvaro.newintervaltimerad1.objects.CountDownInterval;

/**
 * Comparators used by the training list sort options. Each Desc variant swaps the operands of its
 * Asc counterpart.
 */
public class TrainingComparators {
	
	/**
	 * Comparator implementing natural ordered by last used date (descending)
	 * - latests on the top
	 */
	public static class ByLastUsedDesc implements Comparator<DBTraining>{
		@Override
		public int compare(DBTraining thiz, DBTraining that) {
			// The long timestamp difference is reduced to its sign because compare must return an
			// int.
			long compare = that.getLastUsed() - thiz.getLastUsed();
			if (compare < 0)
				return -1;
			else if (compare > 0)
				return 1;
			else
				return 0;
		}
	}
	
	/**
	 * Comparator implementing natural ordered by last used date (ascending)
	 * - latests on the bottom
	 */
	public static class ByLastUsedAsc implements Comparator<DBTraining>{
		@Override
		public int compare(DBTraining thiz, DBTraining that) {
			long compare = thiz.getLastUsed() - that.getLastUsed();
			if (compare < 0)
				return -1;
			else if (compare > 0)
				return 1;
			else
				return 0;
		}
	}
	/**
	 * Comparator implementing natural ordered by burnt calories descending
	 * - most on the top
	 */
	public static class ByKcalDesc implements Comparator<DBTraining>{
		@Override
		public int compare(DBTraining thiz, DBTraining that) {
			// Example: kcal values 300 and 120 give 120 - 300 = -180, so the 300 kcal training
			// sorts first.
			return that.getKcal() - thiz.getKcal();
		}
	}
	
	/**
	 * Comparator implementing natural ordered by burnt calories ascending
	 * - most on the bottom
	 */
	public static class ByKcalAsc implements Comparator<DBTraining>{
		@Override
		public int compare(DBTraining thiz, DBTraining that) {
			return thiz.getKcal() - that.getKcal();
		}
	}
	
	/**
	 * Comparator implementing natural ordered by total time - descending
	 */
	public static class ByTotalDesc implements Comparator<DBTraining>{
		@Override
		public int compare(DBTraining thiz, DBTraining that) {
			return that.getTotal() - thiz.getTotal();
		}
	}
	
	/**
	 * Comparator implementing natural ordered by total time - ascending
	 */
	public static class ByTotalAsc implements Comparator<DBTraining>{
		@Override
		public int compare(DBTraining thiz, DBTraining that) {
			return thiz.getTotal() - that.getTotal();
		}
	}
	
	/**
	 * Comparator implementing natural ordered by name of the training descending
	 */
	public static class ByNameDesc implements Comparator<DBTraining>{
		@Override
		public int compare(DBTraining thiz, DBTraining that) {
			// Names compare without regard to case, so "abs" and "ABS" are equal. A null name
			// throws NullPointerException.
			return that.getName().toLowerCase().compareToIgnoreCase(thiz.getName().toLowerCase());
		}
	}
	
	/**
	 * Comparator implementing natural ordered by name of the training ascending
	 */
	public static class ByNameAsc implements Comparator<DBTraining>{
		@Override
		public int compare(DBTraining thiz, DBTraining that) {
			return thiz.getName().toLowerCase().compareToIgnoreCase(that.getName().toLowerCase());
		}
	}

	/**
	 * Comparator for CountDownInterval data objects implementing natural second ascending
	 */
	public static class BySecondAsc implements Comparator<CountDownInterval>{
		/**
		 * Orders intervals by second, with the smallest first.
		 */
		@Override
		public int compare(CountDownInterval thiz, CountDownInterval that) {
			return thiz.getSecond() - that.getSecond();
		}
	}
}
