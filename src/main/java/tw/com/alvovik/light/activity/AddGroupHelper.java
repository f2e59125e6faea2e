/*
 * Queues one AddGroupRunnable per unicast address on the shared MeshCmdQueue; each result sorts
 * its address into the success, fail or full list, and checkEnd reports all three lists once their
 * sizes add up to the member count. Example: with three members, two successes and one "group
 * register full" produce addGroupEnd with list sizes 2, 0 and 1. With an empty member list nothing
 * is queued, so the callback never fires.
 */
package tw.com.alvovik.light.activity;

import java.util.ArrayList;

import tw.com.alvovik.light.MeshCommand.AddGroupRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.model.BltcLights;

public class AddGroupHelper {
	private final String TAG = this.getClass().getSimpleName();

	private int mGroupAddr;
	private ArrayList<Integer> mMemberList;
	private ResultCallback mCallback;
	private ArrayList<Integer> successList = new ArrayList<Integer>();
	private ArrayList<Integer> failList = new ArrayList<Integer>();
	private ArrayList<Integer> fullList = new ArrayList<Integer>();
	
	public interface ResultCallback{
		void addGroupEnd(int groupAddr, ArrayList<Integer> success, ArrayList<Integer> fail, ArrayList<Integer> full);
	}

	public AddGroupHelper(int groupAddr, ArrayList<Integer> unicastAddrList, ResultCallback callback)
	{
		mGroupAddr = groupAddr;
		mMemberList = unicastAddrList;
		mCallback = callback;
	}
	
	public void run()
	{
		for (int i = 0; i < mMemberList.size(); i++) {
			AddGroupRunnable runnable = new AddGroupRunnable(mMemberList.get(i), mGroupAddr, new AddGroupRunnable.AddGroupResultCallback() {
				
				@Override
				public void onSuccess(int unicastAddr) {
					successList.add(unicastAddr);
					checkEnd();
				}
				
				@Override
				public void onFail(int unicastAddr, String reason) {
					BltcLights.getInstance().getByMeshAddress(unicastAddr);
					// Only this exact reason text counts as full; any other reason goes to
					// failList.
					if(reason.equals("group register full"))
						fullList.add(unicastAddr);
					else
						failList.add(unicastAddr);
					checkEnd();
				}
			});
			MeshCmdQueue.getInstance().Offer(runnable);
		}
	}
	
	private void checkEnd()
	{
		if((successList.size() + failList.size() + fullList.size()) == mMemberList.size()){
			if(mCallback != null)
				mCallback.addGroupEnd(mGroupAddr, successList, failList, fullList);
		}
	}
}
