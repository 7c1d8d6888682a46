/*
 * Groups DBStat comparators that order statistics by date, rest, workout, calories, total time or
 * training name, each in an ascending and a descending form. Descending variants swap the operands
 * rather than negating the result. The int fields are compared by plain subtraction, while the
 * long date field has its difference reduced to a sign.
 */
package sk.dorvaro.newintervaltimerad1.comparators;

import java.util.Comparator;

import sk.dorvaro.newintervaltimerad1.db.DBStat;

public class StatComparator {
	
	public static class ByDateDesc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			// when is a long, so the difference is reduced to -1, 0 or 1 instead of being cast to
			// int, which could change its sign; e.g. a difference of 2^32 would cast to 0.
			// Operands are swapped so the newest entries come first.
			long compare = that.getWhen() - thiz.getWhen();
			if (compare < 0)
				return -1;
			else if (compare > 0)
				return 1;
			else
				return 0;
		}
	}
	
	public static class ByDateAsc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			// Same sign reduction as ByDateDesc, with the operands in natural order so the oldest
			// entries come first.
			long compare = thiz.getWhen() - that.getWhen();
			if (compare < 0)
				return -1;
			else if (compare > 0)
				return 1;
			else
				return 0;
		}
	}
	
	public static class ByRestDesc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			// A positive result places thiz after that, so a larger rest sorts first; e.g. rest 30
			// against 45 gives 15, putting the 45 entry ahead.
			return that.getRest() - thiz.getRest();
		}
	}
	
	public static class ByRestAsc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			return thiz.getRest() - that.getRest();
		}
	}
	
	public static class ByWorkoutDesc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			return that.getWorkout() - thiz.getWorkout();
		}
	}
	
	public static class ByWorkoutAsc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			return thiz.getWorkout() - that.getWorkout();
		}
	}
	
	public static class ByKcalDesc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			return that.getKcal() - thiz.getKcal();
		}
	}
	
	public static class ByKcalAsc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			return thiz.getKcal() - that.getKcal();
		}
	}
	
	public static class ByTotalDesc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			return that.getTotal() - thiz.getTotal();
		}
	}
	
	public static class ByTotalAsc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			return thiz.getTotal() - that.getTotal();
		}
	}
	
	public static class ByNameDesc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			// Both names are lowercased and then compared ignoring case, so "Run" and "run" tie.
			// getTraining must not return null.
			return that.getTraining().toLowerCase().compareToIgnoreCase(thiz.getTraining().toLowerCase());
		}
	}
	
	public static class ByNameAsc implements Comparator<DBStat>{
		@Override
		public int compare(DBStat thiz, DBStat that) {
			// Ascending by name, e.g. "bike" sorts before "Run" regardless of case.
			return thiz.getTraining().toLowerCase().compareToIgnoreCase(that.getTraining().toLowerCase());
		}
	}

}
