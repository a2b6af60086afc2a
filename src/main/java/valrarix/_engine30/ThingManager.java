/*
 * Keeps a fixed-capacity array of Things, filling the first free slot on add and tracking a
 * high-water mark that bounds most scans. Lookups, counts and callbacks filter by target name,
 * runtime type or distance from a point, and skip Things marked deleted. Things marked deleted
 * stay in their slots until update calls onDelete and clears them, while the clear methods remove
 * matching Things at once. Each frame, updateVisibility passes a combined projection-camera matrix
 * to every Thing; update and render then step and draw the slots below the mark, and sort reorders
 * those slots in place.
 */
package valrarix._engine30;

import java.lang.reflect.Array;

public class ThingManager {
	/*
ThingManager: Updates and renders lists of Things.
Not thread safe? 
	 */
	private static final int DEFAULT_MAX_THINGS = 64;
	/**
	 * One past the highest slot that scans look at; every non-null slot lies below it, though
	 * holes may sit under it, e.g. slots 0-4 filled and slot 2 cleared leaves it at 5.
	 */
	private int currentHighestThing = 0; //optimization, helps us avoid loops when possible
	/**
	 * Capacity is fixed at construction and never grows; a null slot is free and add reuses it.
	 */
	protected volatile Thing[] thingList; //NOT thread safe?
	
	public ThingManager(){
		this.thingList = new Thing[ThingManager.DEFAULT_MAX_THINGS];
	}
	
	public ThingManager(int maxThingCount){
		this.thingList = new Thing[maxThingCount];
	}
	
	/**
	 * A null target name turns off the name filter.
	 */
	public Thing nearest(float x, float y, float z, float outerRadius){
		return this.nearest(x, y, z, outerRadius, null);
	}
	
	public Thing nearest(float x, float y, float z, float outerRadius, String targetName){
		Thing closest = null;
		// Starting from outerRadius means only Things strictly inside the radius can win, and on
		// equal distance the lower index is kept.
		float closestDistance = outerRadius;
		for(int i=0; i < this.currentHighestThing; i++){
			if(this.thingList[i] == null){continue;}
			if(this.thingList[i].isDeleted()){continue;} //deleted
			// When a name is given, Things with no target name are skipped.
			if(targetName != null && (this.thingList[i].targetName == null || !this.thingList[i].targetName.contentEquals(targetName))){continue;} //wrong target name
			float distance = this.thingList[i].origin.distanceTo(x, y, z);
			if(distance < closestDistance){
				closestDistance = distance;
				closest = this.thingList[i];
			}
		}
		return closest;
		
	}
	
	/**
	 * Walks the whole array rather than stopping at the mark, calling onDelete on every stored
	 * Thing, including ones already marked deleted; returns false in every case.
	 */
	public synchronized boolean clear(){
		for(int i=0; i < this.thingList.length; i++){
			if(this.thingList[i] != null){
				this.thingList[i].onDelete(); //delete instead of clear
			}
			this.thingList[i] = null;
		}
		this.currentHighestThing = 0;
		return false;
	}
	
	private synchronized void resetCurrentHighestThing(){
		// Starting at -1 makes an empty array end at 0 after the increment; if the last non-null
		// slot is 6 the mark becomes 7.
		this.currentHighestThing = -1;
		for(int i=0; i < this.thingList.length; i++){
			if(this.thingList[i] != null){
				this.currentHighestThing = i;
			}
		}
		this.currentHighestThing++;
	}
	
	public synchronized boolean clearByTargetname(String tn){
		for(int i=0; i < this.thingList.length; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.targetName == null){continue;} 
			// The reference check catches the same String object before contentEquals compares
			// characters.
			if (t.targetName == tn || t.targetName.contentEquals(tn)){
				t.onDelete();
				this.thingList[i] = null;
			}
		}
		// Removals may have emptied the top slot, so the mark is rebuilt with a full scan.
		this.resetCurrentHighestThing();
		return false;
	}
	
	public synchronized <T extends Thing> boolean clearByType(Class<T> thingClass){
		for(int i=0; i < this.thingList.length; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(thingClass.isInstance(t)){
				t.onDelete();
				this.thingList[i] = null;
			}
		}
		this.resetCurrentHighestThing();
		return false;
	}
	
	/**
	 * Things marked deleted but not yet cleared by update are not counted.
	 */
	public synchronized int count(){
		int counted = 0;
		for(int i=0; i < this.currentHighestThing; i++){
			if(this.thingList[i] == null){continue;}
			if(this.thingList[i].isDeleted()){continue;} //deleted
			counted++;
		}
		return counted;
	}
	
	public synchronized int max(){
		return this.thingList.length;
	}
	
	public synchronized int countByTargetname(String tn){
		int count = 0;
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.targetName == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if (t.targetName.contentEquals(tn)){
				count++;
			}
		}
		return count;
	}
	
	public synchronized <T extends Thing> int countByType(Class<T> thingClass){
		int count = 0;
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if(thingClass.isInstance(t)){
				count++;
			}
		}
		return count;
	}
	
	/** 返回一个新数组, 包含所有该类型且未删除的 Thing
	 * @param thingClass 
	 * @return */
	public synchronized <T extends Thing> T[] getByType(Class<T> thingClass){
		// The count and the fill run under the same lock, so the array created through reflection
		// with the runtime class comes out exactly full.
		int count = this.countByType(thingClass);
		T[] returnList = (T[]) Array.newInstance(thingClass, count);
		this.getByType(returnList, thingClass);
		return returnList;
	}
	
	/** 需要自行提供 T[] 保存结果, 如list没有填满, 剩余项被赋值null
	 * @param destList
	 * @param thingClass */
	public synchronized <T extends Thing> void getByType(T[] destList, Class<T> thingClass){
		int returnListIndex = 0;
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if (thingClass.isInstance(t)){
				// Once destList is full a warning is logged and any further matches are dropped.
				if (returnListIndex == destList.length) {
					SysLog.writeV("WARNING: too many Things found for the provided list!");
					break; //preventing exception here...
				}
				destList[returnListIndex] = thingClass.cast(t);
				returnListIndex++;
			}
		}
		// Pads the unused tail with null so older contents don't linger.
		for(; returnListIndex < destList.length; returnListIndex++){
			destList[returnListIndex] = null;
		}
	}
	
	/** 需要自行提供 Thing[] 保存结果, 如list没有填满, 剩余项被赋值null
	 * @param destList
	 * @param tn */
	public synchronized void getByTargetname(Thing[] destList, String tn){
		int returnListIndex = 0;
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.targetName == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if (t.targetName == tn || t.targetName.contentEquals(tn)){
				if (returnListIndex == destList.length) {
					SysLog.writeV("WARNING: too many Things found for the provided list!");
					break; //preventing exception here...
				}
				destList[returnListIndex] = t;
				returnListIndex++;
			}
		}
		for(; returnListIndex < destList.length; returnListIndex++){
			destList[returnListIndex] = null;
		}
	}
	
	public synchronized Thing[] getByTargetname(String tn) {
		int count = this.countByTargetname(tn);
		Thing[] returnList = new Thing[count];
		this.getByTargetname(returnList, tn);
		return returnList;
	}
	
	public synchronized Thing getByIndex(int index) {
		// Indexes at or above the mark give null; a slot below it may still hold null or a Thing
		// marked deleted.
		if (index < 0 || index >= this.currentHighestThing) {return null;}
		return this.thingList[index];
	}
	
	public synchronized Thing getFirstByTargetname(String tn) {
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.targetName == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if (t.targetName == tn || t.targetName.contentEquals(tn)){
				return t;
			}
		}
		return null;
	}
	
	public synchronized <T extends Thing> T getFirstByType(Class<T> thingClass){
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if (thingClass.isInstance(t)){
				return thingClass.cast(t);
			}
		}
		return null;
	}
	
	public synchronized Thing getFirstByPosition(float x, float y, float z, float outerRadius, String targetName, Thing ignored) {
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			// Unlike nearest, a Thing with no target name passes the name filter; the result is
			// the first match in slot order, not the closest.
			if(targetName != null && t.targetName != null && !t.targetName.contentEquals(targetName)){continue;} //wrong target name
			if(ignored != null && ignored == t){continue;} //ignored
			float distance = t.origin.distanceTo(x, y, z);
			if(distance < outerRadius){
				return t;
			}
		}
		return null;
	}
	
	//note no targetname here
	public synchronized <T extends Thing> Thing getFirstByPosition(float x, float y, float z, float outerRadius, Class<T> thingClass, Thing ignored) {
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			// A null class accepts any type.
			if(thingClass != null && !thingClass.isInstance(t)){continue;} //type mismatch
			if(ignored != null && ignored == t){continue;} //ignored
			float distance = t.origin.distanceTo(x, y, z);
			if(distance < outerRadius){
				return t;
			}
		}
		return null;
	}
	
	public interface CustomOperation<T extends Thing>{
		boolean operate(T t); //return true to halt, false to continue
	}
	
	/**
	 * Visits live Things in slot order until operate returns true.
	 */
	public synchronized void performOperation(CustomOperation<Thing> customOperation){
		if(customOperation == null){return;}
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if(customOperation.operate(t)){return;}
		}
	}
	
	public synchronized void performOperationByTargetname(String tn, CustomOperation<Thing> customOperation){
		if(customOperation == null){return;}
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.targetName == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if (t.targetName == tn || t.targetName.contentEquals(tn)){
				if(customOperation.operate(t)){return;}
			}
		}
	}
	
	public synchronized <T extends Thing> void performOperationByType(Class<T> thingClass, CustomOperation<T> customOperation){
		if(customOperation == null){return;}
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			if(t.isDeleted()){continue;} //deleted
			if (thingClass.isInstance(t)){
				if(customOperation.operate(thingClass.cast(t))){return;}
			}
		}
	}
	
	/**
	 * First-fit: the lowest free slot gets the Thing, which is told this manager owns it. With
	 * slots 0-2 filled and mark 3, the Thing lands in 3 and the mark becomes 4; a hole at 1 is
	 * filled without moving the mark.
	 */
	public synchronized boolean add(Thing t){
		for (int i=0; i < this.thingList.length; i++) {
			if(this.thingList[i] == null){
				this.thingList[i] = t; //found an open space, use it!
				t.owner = this;
				if(i >= this.currentHighestThing){
					//if the new index is higher than our highest, we'll raise the bar
					this.currentHighestThing = i+1;
					if(this.currentHighestThing > this.thingList.length){this.currentHighestThing = this.thingList.length;}
				}
				return true;
			}
		}
		// When every slot is taken nothing is stored and false is returned.
		SysLog.writeD("ERROR: thingManager out of space!");
		return false; //ERROR
	}
	
	public interface CustomSort {
		boolean compare(Thing thingA, Thing thingB); //return true if A outranks B (A moves to lower index)
	}
	
	public static class CustomSortByY implements CustomSort{
		@Override
		public boolean compare(Thing thingA, Thing thingB) {
			// Higher y moves toward the front.
			return (thingA.origin.y > thingB.origin.y);
		}
	}
	
	public static class CustomReverseSortByY implements CustomSort{
		@Override
		public boolean compare(Thing thingA, Thing thingB) {
			// Lower y moves toward the front.
			return (thingA.origin.y < thingB.origin.y);
		}
	}
	
	public static class CustomSortByCamera implements CustomSort {
		private Camera sortCam;
		public void setCamera(Camera c){
			sortCam = c;
		}
		@Override
		public boolean compare(Thing thingA, Thing thingB) {
			// Farther Things outrank nearer ones, so sorting gives back-to-front order; with no
			// camera set nothing outranks anything and the order stays as it is.
			boolean result = false;
			if(sortCam!=null){
				Vector3 camPos = this.sortCam.getPosition();
				float aDist = Vector3.distanceBetween(thingA.origin,camPos);
				float bDist = Vector3.distanceBetween(thingB.origin,camPos);
				if(aDist > bDist){result = true;}
			}
			return result;
		}
	}
	
	/**
	 * Selection sort over slots below the mark: for each non-null slot i, later non-null slots
	 * compete for the best rank and the winner swaps into i, while null slots keep their
	 * positions. With CustomSortByY and y values [1, null, 5, 3], step i=0 swaps 5 forward to give
	 * [5, null, 1, 3], and step i=2 swaps 3 ahead of 1 to give [5, null, 3, 1].
	 */
	public void sort(CustomSort customSort){
		//selection sort, not very efficient, but OK here...
		int swapIndex;
		Thing thingFirst;
		//outer loop from first to second to last
		for(int i=0; i < this.currentHighestThing; i++){
			if(this.thingList[i]==null){continue;}
			swapIndex = i;
			thingFirst = this.thingList[i];
			//compare to everything after item i
			for(int ii=i+1; ii < this.currentHighestThing; ii++){
				if(this.thingList[ii]==null){continue;}
				// The candidate goes first, so it replaces the current best only if it strictly
				// outranks it; ties keep the earlier slot.
				boolean isBetter = customSort.compare(this.thingList[ii], this.thingList[swapIndex]); 
				if (isBetter) { //let stuff float to back or front...
					swapIndex = ii;
				}
			}
			if(swapIndex != i){
				this.thingList[i] = this.thingList[swapIndex];
				this.thingList[swapIndex] = thingFirst;
			}
		}
	}
	
	
	
	
	//渲染用...
	protected BaseRenderer renderer = null;
	public void setRenderer(BaseRenderer r) {
		this.renderer = r;
	}
	public BaseRenderer getRenderer(){
		return this.renderer;
	}
	
	/**
	 * Triggering is on by default.
	 */
	public boolean checkTouch(float touchRawX, float touchRawY, int surfaceWidth, int surfaceHeight, int type){
		return this.checkTouch(touchRawX, touchRawY, surfaceWidth, surfaceHeight, type, true);
	}
	
	public boolean checkTouch(float touchRawX, float touchRawY, int surfaceWidth, int surfaceHeight, int type, boolean trigger){
		// Raw touch coordinates are scaled to the surface before Things test them.
		float screenX = Utility.normalizeTouchX(touchRawX, surfaceWidth);
		float screenY = Utility.normalizeTouchY(touchRawY, surfaceHeight);
		boolean touchUsed = false;
		for(int i=0; i < this.currentHighestThing; i++){
			Thing t = this.thingList[i];
			if(t == null){continue;}
			// The non-short-circuit OR makes every Thing, including ones marked deleted, get the
			// touch even after another used it. The aspect ratio is width over height, e.g. 1920
			// by 1080 gives about 1.78.
			touchUsed = touchUsed | t.checkTouch(screenX, screenY, ((float)surfaceWidth / (float)surfaceHeight), trigger, type);
		}
		return touchUsed;
	}
	
    /**
     * Reused on every visibility pass so no matrix is allocated per call.
     */
    private final Matrix4 _visScratch = new Matrix4(); // not thread-safe but OK
    
    public synchronized void updateVisibility(Matrix4 matCamera, Matrix4 matProject) {
    	// Projection times camera gives the one matrix each Thing tests itself against.
    	Matrix4.matrixMultiply(this._visScratch, matProject, matCamera);
    	for (int i=0; i < this.currentHighestThing; i++) {
    		Thing t = this.thingList[i];
    		if (t == null) {continue;}
    		t.checkVisibility(this._visScratch);
    	}
    }
	
	public synchronized void update(float timeDelta){
		this.update(timeDelta, false);
	}
	
	public synchronized void update(float timeDelta, boolean useVisibility) {
		for (int i=0; i < this.currentHighestThing; i++) {
			Thing t = this.thingList[i];
			if (t == null) {continue;}
			// Deleted Things are removed here: onDelete runs, then the slot is freed. The mark
			// drops by one only when the top slot is cleared, e.g. mark 5 drops to 4 when slot 4
			// is removed but stays 5 when slot 2 is removed.
			if (t.isDeleted()){
				t.onDelete();
				this.thingList[i] = null;
				if(this.currentHighestThing - 1 == i) {
					this.currentHighestThing--; //shorten our index if we've deleted the top!
				}
			}else{
				// The flag chooses between updateIfVisible and an unconditional update.
				if(useVisibility) {
					t.updateIfVisible(timeDelta);
				}else{
					t.update(timeDelta);
				}
			}
		}
	}
	
	public synchronized void render(RenderManager rm) {
		for (int i=0; i < this.currentHighestThing; i++) {
			Thing t = this.thingList[i];
			if (t == null) {continue;}
			// Every stored Thing below the mark, including one marked deleted but not yet cleared,
			// gets renderIfVisible.
			t.renderIfVisible(rm);
		}
	}
	
	public void reload(RenderManager rm) {
		for (int i=0; i < this.currentHighestThing; i++) {
			Thing thing = this.thingList[i];
			if (thing == null) {continue;}
			// Each stored Thing below the mark reloads through the given render manager, in slot
			// order.
			thing.reload(rm);
		}
	}
}
