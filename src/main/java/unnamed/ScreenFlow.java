/*
 * Runs a stack of menu screens from a flow table and menu tables read from a binary stream, moving
 * each state through intro, settle, outro and leave. Navigation is deferred: input and events call
 * the schedule methods, which store one pending action, and update carries it out once the top
 * state's outro animation or fade ends. Runtime data (animation time, state kind and running
 * transition) is written back into the same flat array that holds the loaded layout, menu and
 * event data. The listener set by begin gets every push, pop, start, settle and leave callback, so
 * begin must run before update, paint or handleInput. paint draws every stacked state, optionally
 * caching all but the top one in an offscreen image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenFlow {

	/*
	 * Each state in the flow file consists of the following:
	 * layoutIndex: The layout resource index.
	 * menuIndex: The menu resource index.
	 * animTime: The current animation time.
	 * stateKind: A flag indicating the nature of the state (PLAYSTATE_NONE, PLAYSTATE_TRANSITION,
	 * PLAYSTATE_STARTONLY, etc.)
	 * actionEvent: The transition currently running in this state.
	 * flowEvent[FLOW_EVENT_COUNT]: A set of up to FLOW_EVENT_COUNT events which define this state's
	 * navigation.
	 */
	private static final int FLOW_MAX_STATES = 8;
	/**
	 * Each state takes FLOW_EVENT_SIZE consecutive ints in flowData at state * FLOW_EVENT_SIZE
	 * plus one of these offsets; for example, state 2's animation time is at 2 * 11 + 2 = 24.
	 */
	private static final int FLOW_LAYOUT_INDEX = 0;
	private static final int FLOW_MENU_INDEX = 1;
	private static final int FLOW_ANIM_TIME = 2;
	private static final int FLOW_STATEKIND = 3;
	private static final int FLOW_ACTION_EVENT = 4;
	private static final int FLOW_EVENT_START = 5;
	private static final int FLOW_EVENT_COUNT = 6;
	/**
	 * Per-state stride of 11 ints: 5 fixed slots followed by FLOW_EVENT_COUNT packed events.
	 */
	private static final int FLOW_EVENT_SIZE = FLOW_EVENT_START + FLOW_EVENT_COUNT;
	/**
	 * Holds both the loaded table and the mutable runtime slots (time, kind, transition), so one
	 * state id shared by two stack entries shares this runtime data.
	 */
	private int[] flowData = null;
	// menuItems layout per menu:
	// numItems, currentItem, mode, loop, then per item { showFlag, event[3] }
	private int[][] menuItems = null;
	// State kinds
	public static final int PLAYSTATE_NONE = 0;
	/**
	 * An intro animation plays under PLAYSTATE_INTRO, and finishTransition settles it when the
	 * animation ends.
	 */
	public static final int PLAYSTATE_INTRO = 1;
	public static final int PLAYSTATE_TRANSITION = 2;
	public static final int PLAYSTATE_STARTONLY = 3;
	/**
	 * update neither advances nor settles a state in this kind, and isTransitioning treats it as
	 * busy, so input is ignored while it holds.
	 */
	public static final int PLAYSTATE_ACTIONONLY = 4;
	// Types
	public static final int TYPE_ENTER = 0;
	public static final int TYPE_LEAVE = 1;
	public static final int TYPE_PRESS = 2;
	public static final int TYPE_MENU = 3;
	public static final int TYPE_PAD = 4;
	public static final int TYPE_PAD_ONCE = 5;
	public static final int TYPE_TIMER = 6;
	/**
	 * Events of this type run whenever a menu item becomes selected, through setMenuItem and
	 * cycleMenuItem.
	 */
	public static final int TYPE_OPAQUE = 7;
	/**
	 * Events of this type run at the start of finishTransition, each time a transition, intro or
	 * started animation completes.
	 */
	public static final int TYPE_LEAVE_LEVEL = 8;
	// Actions
	public static final int ACTION_START = 0;
	public static final int ACTION_JUMP = 1;
	public static final int ACTION_PUSH = 2;
	public static final int ACTION_POP = 3;
	public static final int ACTION_REPLACE = 4;
	public static final int ACTION_CLEARFLAG = 5;
	public static final int ACTION_KILLBUDDY = 6;
	public static final int ACTION_HIDE_LINE = 14;
	/**
	 * ACTION_START here means nothing is pending; every other value is carried out by
	 * dispatchPendingEvent.
	 */
	private int pendingAction;
	private int pendingArg = -1;
	private int pendingTarget = -1;
	private Image backBuffer;
	/**
	 * Set by push and pop so paint redraws the cached lower states on the next frame.
	 */
	private boolean bufferDirty;
	private boolean useBuffer;
	private int fadeTimer;
	/**
	 * 255 means no fade overlay; paint calls drawFade for any smaller value.
	 */
	private int alpha;
	private int currentState = PLAYSTATE_NONE;
	private AbstractScene listener = null;
	private LayoutManager layouts = null;
	private short stackSize = 0;
	/**
	 * Holds at most FLOW_MAX_STATES ids; the last valid entry, at stackSize - 1, is the drawn top
	 * state.
	 */
	private short[] stateStack = new short[FLOW_MAX_STATES];

	/**
	 * Seeds a one-entry stack without any listener callbacks, since no listener exists yet; begin
	 * later rebuilds the stack.
	 */
	public ScreenFlow(DataInputStream data, LayoutManager layouts, SceneInput listener, short initialState) {
		this.layouts = layouts;
		currentState = initialState;
		stateStack[0] = initialState;
		stackSize = 1;
		pendingAction = ACTION_START;
		load(data);
	}

	public LayoutManager getLayouts(){
		return layouts;
	}

	/**
	 * Clears the stack without pop callbacks, then pushes and activates the default state so its
	 * intro starts.
	 */
	public void begin(AbstractScene listener, int defaultState) {
		this.listener = listener;
		stackSize = 0;
		pushState(defaultState);
		activateState(defaultState);
	}

	/**
	 * Pops before clearing the listener because every pop calls onStatePop on it.
	 */
	public void exit() {
		popAllStates();
		listener = null;
	}

	public void setBuffered(boolean buffered) {
		this.useBuffer = buffered;
	}

	public int getStackSize() {
		return stackSize;
	}

	/**
	 * GameCanvas.check guards the fixed-size array; the listener is told of the new top before it
	 * is activated.
	 */
	private void pushState(int id) {
		GameCanvas.check(stackSize < FLOW_MAX_STATES);
		stateStack[stackSize++] = (short) id;
		currentState = id;
		listener.onStateOnTop(currentState);
		bufferDirty = true;
	}

	/**
	 * Going from one state to none leaves currentState at -1, which every accessor answers with
	 * -1.
	 */
	private void popState() {
		listener.onStatePop(getCurrentState());
		stackSize--;
		if (stackSize > 0) {
			currentState = stateStack[stackSize - 1];
		listener.onStateOnTop(currentState);
		}else
			currentState = -1;
			// Runs on both branches, since the braceless else covers only the assignment above it.
			bufferDirty = true;
	}

	/**
	 * Each popped state gets onStatePop, and the layouts and their animators are reset so the new
	 * state starts fresh.
	 */
	private void replaceState(int id) {
		popAllStates();
		pushState(id);
		currentState = id;
		layouts.reset();
		layouts.resetAnimators();
	}

	private void popAllStates() {
		while (stackSize > 0)
			popState();
	}

	/**
	 * Carries out the stored action; callers reach it after the outgoing state has been left.
	 */
	private void dispatchPendingEvent() {
		int arg = pendingArg;
		int type = pendingAction;
		// Cleared before the switch so an action scheduled from a listener callback below is kept
		// and is not dispatched twice.
		pendingAction = ACTION_START;
		switch (type) {
		case ACTION_JUMP:
			replaceState(arg);
			listener.onStateStart(arg);
			activateState(arg);
			break;
		case ACTION_PUSH:
			pushState(arg);
			listener.onStateStart(arg);
			activateState(arg);
			break;
		case ACTION_POP:
			popState();
			break;
		case ACTION_REPLACE:
			popState();
			pushState(arg);
			listener.onStateStart(arg);
			activateState(arg);
			break;
		// Asks the canvas to switch scene, passing pendingTarget as the scene and pendingArg as
		// the state; the stack is left as it is.
		case ACTION_CLEARFLAG:
			GameCanvas.getInstance().requestScene(pendingTarget, pendingArg);
			break;
		case ACTION_START:
			break;
		}
	}

	/**
	 * Layout animation advances every frame; the state logic then either starts the outro for a
	 * pending action or drives the running transition until it finishes.
	 */
	public void update(int dt) {
		layouts.advance(dt);
		layouts.updateAnimators(dt);
		int currentState = getCurrentState();
		int stateKind = getStateKind(currentState);
		if (stateKind == PLAYSTATE_NONE) {
			// A settled state with a pending action either stays busy, skips its outro for a push
			// (it remains drawn underneath), or plays its outro.
			if (pendingAction != ACTION_START) {
				if (listener.isActive(currentState))
					setStateKind(currentState, PLAYSTATE_ACTIONONLY);
				else if (pendingAction == ACTION_PUSH)
					leaveState(currentState);
				else
					prepareTransition(currentState);
			}
		} else if (stateKind != PLAYSTATE_ACTIONONLY) {
			// Handles intro, outro and started animations; the stored transition decides how time
			// and fade advance.
			int transitionEvent = getStateEvent(currentState);
			int layoutIndex = getLayoutIndex(currentState);
			GameCanvas.assertTrue(layoutIndex != -1, "State is in PLAYSTATE_TRANSITION but there is no layout");
			int animTime = getStateTime(currentState);
			switch (transitionEvent) {
			// Fade where alpha falls from 255 to 0 over 500 ms; with fadeTimer 500 and dt 100,
			// fadeTimer becomes 400 and alpha 255 * 400 / 500 = 204.
			case -5:
				fadeTimer -= dt;
				if (fadeTimer < 0) {
					alpha = 0;
					finishTransition();
				} else
					alpha = 255 * fadeTimer / 500;
				break;
			// Fade where alpha climbs from 0 to 255 over 500 ms; at fadeTimer 400 alpha is 255 -
			// 204 = 51.
			case -4:
				fadeTimer -= dt;
				if (fadeTimer < 0) {
					alpha = 255;
					finishTransition();
				} else
					alpha = 255 - 255 * fadeTimer / 500;
				break;
			// Plays the layout animation backwards at double speed; from time 300 with dt 100 it
			// reaches 100, then the next step drops to -100, clamping to 0 and finishing.
			case -3:
				int target = animTime - 2 * dt;
				if (target <= 0) {
					setStateTime(currentState, 0);
					finishTransition();
				} else
					setStateTime(currentState, target);
				break;
			case -1:
				// No transition; just settle the state
				setStateKind(currentState, PLAYSTATE_NONE);
				break;
			// Covers -2 and animation ids: time runs forward until it reaches the layout's next
			// item time at or after the current time, then clamps there and finishes.
			default:
				int animationLength = layouts.findItemAtLeast(layoutIndex, animTime);
				GameCanvas.assertTrue(animationLength != -1, "State is playing animation but there is no animation in the layout");
				if ((animTime + dt) >= animationLength) {
					setStateTime(currentState, animationLength);
					finishTransition();
				} else
					setStateTime(currentState, animTime + dt);
				break;
			}
		}
	}

	/**
	 * Chooses how a newly shown state enters: with no layout it settles at once; with no intro or
	 * no animation it jumps to the final frame (or time 0) and settles; otherwise it plays the
	 * intro.
	 */
	private void activateState(int state) {
		int layoutIndex = getLayoutIndex(state);
		int transitionEvent = listener.getIntroTransition(state);
		int animLen = -1;
		if (layoutIndex != -1)
			animLen = layouts.findItemAtLeast(layoutIndex, 0);

		if (layoutIndex == -1)
			settleState(state);
		else if (transitionEvent == -1 || animLen == -1) {
			if (animLen == -1) {
				setStateTime(state, 0);
				transitionEvent = -1;
			} else
				setStateTime(state, animLen);
			settleState(state);
		} else
			setStateKind(state, PLAYSTATE_INTRO);
		// Stored after settling as well, so update later reads -1 instead of a stale transition,
		// and fade values are reset.
		setStateEvent(state, transitionEvent);
	}

	private void prepareTransition(int state) {
		int layoutIndex = getLayoutIndex(state);
		int transitionEvent = listener.getOutroTransition(state);
		// Fades need no layout, but any other outro falls back to -1 when the state has no layout
		// or no animation to play.
		if (transitionEvent != -4 && transitionEvent != -5 && (layoutIndex == -1 || layouts.findItemAtLeast(layoutIndex, 0) == -1))
			transitionEvent = -1;

		if (transitionEvent == -1)
			leaveState(state);
		else {
			setStateKind(state, PLAYSTATE_TRANSITION);
			setStateEvent(state, transitionEvent);
		}
	}

	/**
	 * Starts a one-off animation on the current state; a non-negative id starts at that item's
	 * time in the layout, and a negative id selects one of update's built-in transitions.
	 */
	public void playAnimation(int animId) {
		int currentState = getCurrentState();
		int layoutIndex = getLayoutIndex(currentState);
		int animLen = 0;
		// Negative ids skip the lookup, so animLen stays 0 and they are never rejected here.
		if (animId >= 0)
			animLen = layouts.getItemTimeForId(layoutIndex, animId);
		if (animLen == -1) {
			GameCanvas.logWarning("Animation does not exist in layout.");
			animId = -1;
		}
		setStateEvent(currentState, animId);
		if (animId != -1) {
			setStateKind(currentState, PLAYSTATE_STARTONLY);
			// Negative ids keep the time setStateEvent gave them.
			if (animId >= 0)
				setStateTime(currentState, animLen);
		}
	}

	private void finishTransition() {
		// Runs before the kind is read, so a scheduled action dispatched from these events makes
		// the switch act on whichever state is then current.
		runStateEventsOfType(TYPE_LEAVE_LEVEL);
		int currentState = getCurrentState();
		switch (getStateKind(currentState)) {
		case PLAYSTATE_INTRO:
			settleState(currentState);
			break;
		case PLAYSTATE_TRANSITION:
			leaveState(currentState);
			break;
		case PLAYSTATE_STARTONLY:
			closeState(currentState);
			break;
		}
	}

	/**
	 * Settling makes the state accept input and snaps its menu selection to a visible item.
	 */
	private void settleState(int currentState) {
		setStateKind(currentState, PLAYSTATE_NONE);
		listener.onStateSettled(currentState);
		cycleMenuItem();
	}

	/**
	 * The listener hears about the leave before the pending action changes the stack.
	 */
	private void leaveState(int currentState) {
		listener.onStateLeave(currentState);
		dispatchPendingEvent();
	}

	/**
	 * Unlike settleState, the listener is told after the menu selection is restored.
	 */
	private void closeState(int currentState) {
		setStateKind(currentState, PLAYSTATE_NONE);
		cycleMenuItem();
		listener.onAnimationEnd(currentState);
	}

	private void drawLayout(Graphics g, int state, int x, int y, int width, int height) {
		int layoutId = getLayoutIndex(state);
		int animTime = getStateTime(state);

		if (layoutId != -1)
			layouts.draw(g, layoutId, x, y, width, height, animTime);
	}

	/**
	 * Clears the whole display to black, draws states from bottom to top, and overlays the fade
	 * last so it covers everything.
	 */
	public void paint(Graphics g, int x, int y, int w, int h) {
		g.setColor( 0x000000 );
		GameCanvas display = GameCanvas.getInstance();
		g.setClip( 0, 0, display.getWidth(), display.getHeight() );
		g.fillRect( 0, 0, display.getWidth(), display.getHeight() );
		
		short stack = stackSize;
		short[] stateStackRef = stateStack;
		if (useBuffer) {
			// The cache is rebuilt only after a push or pop and only when a state lies beneath the
			// top; it is created once at the first w and h seen.
			if (bufferDirty && stack > 1) {
				if (backBuffer == null)
					backBuffer = Image.createImage(w, h);
				Graphics bufferGraphics = backBuffer.getGraphics();
				// Redirects Display's drawing target to the offscreen image while the lower states
				// are drawn, then restores the screen.
				Display.setGraphics(bufferGraphics);
				for (int i = 0; i < stack - 1; i++)
					drawLayout(bufferGraphics, stateStackRef[i], x, y, w, h);
				Display.setGraphics(g);
				bufferDirty = false;
			}
			if (stack > 1)
				g.drawImage(backBuffer, 0, 0, 0);
			drawLayout(g, stateStackRef[stack - 1], x, y, w, h);
		} else {
			// No drawing cache, re-draw all levels
			for (int i = 0; i < stack; i++)
				drawLayout(g, stateStackRef[i], x, y, w, h);
		}

		if (alpha < 255) {
			GameCanvas.getInstance().drawFade(g, alpha);
		}
	}

	/**
	 * Input is ignored while the top state is not settled; for type 0, data[0] is the argument and
	 * data[1] the key state passed to applyKeyMask.
	 */
	public void handleInput(int type, int[] data) {
		if (isTransitioning())
			return;
		AbstractScene scene = GameCanvas.getInstance().getScene();
		int[] flowEvents = flowData;
		switch (type) {
		case 0:
			int keys = data[1];
			int arg = data[0];
			int menuIndex = getCurrentMenu();

			// Check menu selections
			if (menuIndex != -1) {
				// Priority order: the selected menu item's three events, then the state's events,
				// then menu scrolling; the first match runs and stops the search.
				for (int i = 0; i < 3; i++) {
					int event = getMenuEvent(TYPE_ENTER + 1 + i);
					if (canTrigger(scene, event, keys, arg)) {
						listener.onMenuEvent(event);
						runEvent(event);
						return;
					}
				}
			}

			// Check action events
			for (int i = 0; i < FLOW_EVENT_COUNT; i++) {
				int event = flowEvents[getCurrentState() * FLOW_EVENT_SIZE + FLOW_EVENT_START + i];
				if (canTrigger(scene, event, keys, arg)) {
					listener.onStateEvent(event);
					runEvent(event);
					return;
				}
			}

			// Check menu cycle events
			if (menuIndex != -1) {
				// These are the masks canTrigger uses for TYPE_PRESS and TYPE_LEAVE, or for
				// TYPE_PAD and TYPE_MENU when the menu mode is 2, so a matching event checked
				// above wins over scrolling.
				int forward = 0x00010040;
				int backward = 0x00008010;
				if (menuItems[menuIndex][2] == 2) {
					forward = 0x00004100;
					backward = 0x00002004;
				}
				int change = 0;
				if (scene.applyKeyMask( keys, arg, forward, 0 ))
					change = 1;
				else if (scene.applyKeyMask( keys, arg, backward, 0 ))
					change = -1;
				if (change != 0) {
					GameCanvas.getInstance().playEffect(6);
					// Slot 3 is the loop flag that setMenuLoop writes.
					scrollMenu(change, getMenuValue(menuIndex, 3) == 1);
				}
			}
			break;
		}
	}

	/**
	 * Also true when the stack is empty, because the kind of state -1 reads as -1.
	 */
	public final boolean isTransitioning() {
		return getStateKind(getCurrentState()) != PLAYSTATE_NONE;
	}

	public final boolean isScenePending() {
		// True only while a scene switch is pending.
		return pendingAction == ACTION_CLEARFLAG;
	}

	/**
	 * Idle means settled with no action waiting, unlike isTransitioning, which ignores pending
	 * actions.
	 */
	public final boolean isIdle() {
		return getStateKind(getCurrentState()) == PLAYSTATE_NONE && pendingAction == ACTION_START;
	}

	public final boolean hasState(short state) {
		short[] arr = stateStack;
		for (int i = 0; i < stackSize; i++) {
			if (arr[i] == state)
				return true;
		}
		return false;
	}

	/**
	 * Only one action can wait, so any earlier one is carried out at once; scheduleNext(3) then
	 * schedulePush(4) jumps to 3 immediately and leaves the push pending.
	 */
	public final void scheduleNext(int id) {
		if (pendingAction != ACTION_START)
			dispatchPendingEvent();
		pendingArg = id;
		pendingAction = ACTION_JUMP;
	}

	public final void schedulePush(int id) {
		GameCanvas.assertTrue(stackSize < FLOW_MAX_STATES, "Flow state stack full");
		if (pendingAction != ACTION_START)
			dispatchPendingEvent();
		pendingArg = id;
		pendingAction = ACTION_PUSH;
	}

	public final void scheduleReplace(int id) {
		if (pendingAction != ACTION_START)
			dispatchPendingEvent();
		pendingArg = id;
		pendingAction = ACTION_REPLACE;
	}

	// Version where you return to the last screen in the stack
	public final void scheduleStackPop() {
		// A pop must leave at least one state on the stack.
		GameCanvas.assertTrue(stackSize >= 2, "Not enough states to pop");
		if (pendingAction != ACTION_START)
			dispatchPendingEvent();
		pendingAction = ACTION_POP;
	}

	/**
	 * pendingArg carries the state for the new scene, not a flow state to push.
	 */
	public final void scheduleScene(int sceneId, int state) {
		if (pendingAction != ACTION_START)
			dispatchPendingEvent();
		pendingAction = ACTION_CLEARFLAG;
		pendingTarget = sceneId;
		pendingArg = state;
	}

	// Accessors

	public final int getCurrentState() {
		return currentState;
	}

	/**
	 * Out-of-range states, such as -1, read as -1; the same bounds check is used by the getters
	 * and setters below.
	 */
	public int getLayoutIndex(int state) {
		int index = state * FLOW_EVENT_SIZE + FLOW_LAYOUT_INDEX;
		if (index >= 0 && index < flowData.length)
			return flowData[index];
		return -1;
	}

	public int getMenuIndex(int state) {
		int index = state * FLOW_EVENT_SIZE + FLOW_MENU_INDEX;
		if (index >= 0 && index < flowData.length)
			return flowData[index];
		return -1;
	}

	private int getStateTime(int state) {
		int index = state * FLOW_EVENT_SIZE + FLOW_ANIM_TIME;
		if (index >= 0 && index < flowData.length)
			return flowData[index];
		return -1;
	}

	private void setStateTime(int state, int time) {
		int index = state * FLOW_EVENT_SIZE + FLOW_ANIM_TIME;
		if (index >= 0 && index < flowData.length)
			flowData[state * FLOW_EVENT_SIZE + FLOW_ANIM_TIME] = time;
	}

	private int getStateKind(int state) {
		int index = state * FLOW_EVENT_SIZE + FLOW_STATEKIND;
		if (index >= 0 && index < flowData.length)
			return flowData[index];
		return -1;
	}

	private void setStateKind(int state, int value) {
		int index = state * FLOW_EVENT_SIZE + FLOW_STATEKIND;
		if (index >= 0 && index < flowData.length)
			flowData[index] = value;
	}

	private int getStateEvent(int state) {
		int index = state * FLOW_EVENT_SIZE + FLOW_ACTION_EVENT;
		if (index >= 0 && index < flowData.length)
			return flowData[index];
		return -1;
	}

	/**
	 * Has no bounds check; it also resets the fade and sets the starting time that -3 and -2 need
	 * before update runs them.
	 */
	private void setStateEvent(int state, int value) {
		flowData[state * FLOW_EVENT_SIZE + FLOW_ACTION_EVENT] = value;
		alpha = 255;
		int layoutIndex = getLayoutIndex(state);
		switch (value) {
		case -5:
			fadeTimer = 500;
			break;
		case -4:
			fadeTimer = 500;
			alpha = 0;
			break;
		case -3:
			int animLen = layouts.findItemAtLeast(layoutIndex, 0);
			GameCanvas.assertTrue(animLen != -1, "No default animation to play.");
			setStateTime(state, animLen);
			break;
		case -2:
			setStateTime(state, 0);
			break;
		}
	}

	// Menu Events
	public int getMenuValue(int menuIndex, int offset) {
		return menuItems[menuIndex][offset];
	}

	public int getMenuEvent(int slot) {
		return getMenuItemEvent(getCurrentMenu(), slot);
	}

	public int getMenuItemEvent(int menuIndex, int slot) {
		// Each item takes four ints after the 4-int header: its show flag at slot 0, then events
		// at slots 1 to 3.
		int itemIndex = 4 + menuItems[menuIndex][1] * 4;
		return menuItems[menuIndex][itemIndex + slot];
	}

	public int getCurrentMenu() {
		return getMenuIndex(getCurrentState());
	}

	public void setMenuLoop(int menuIndex, boolean loop) {
		// Sets that menu's loop slot.
		menuItems[menuIndex][3] = loop ? 1 : 0;
	}

	/**
	 * Scrolling back one then forward one with wrapping lands on the current item if visible,
	 * otherwise the next visible one; with items 0 to 2 and item 0 hidden, it goes 0 to 2 to 0
	 * (hidden) to 1.
	 */
	private final void cycleMenuItem() {
		if (getMenuIndex(getCurrentState()) != -1) {
			scrollMenu(-1, true);
			scrollMenu(1, true);
			runMenuEventsOfType(TYPE_OPAQUE);
		}
	}

	/**
	 * Steps in dir past hidden items; without loop it stops silently at either end and keeps the
	 * old selection.
	 */
	public void scrollMenu(int dir, boolean loop) {
		int[] items = menuItems[getCurrentMenu()];
		int numItems = items[0];
		int selectedItem = items[1];
		boolean visible = false;
		while (!visible) {
			selectedItem += dir;
			if (selectedItem >= numItems) {
				if (dir > 0 && loop)
					selectedItem = 0;
				else
					return;
			} else if (selectedItem < 0) {
				if (dir < 0 && loop)
					selectedItem = numItems - 1;
				else
					return;
			}
			visible = true;
			// The item's show flag is passed to the listener, which decides whether it can be
			// selected.
			int showFlag = items[4 + selectedItem * 4 + 0];
			if (!listener.isVisible(showFlag))
				visible = false;
		}
		if (visible)
			setMenuItem(selectedItem);
	}

	public void setMenuItem(int itemId) {
		menuItems[getCurrentMenu()][1] = (short) itemId;
		int currentState = getCurrentState();
		int layoutIndex = getLayoutIndex(currentState);

		GameCanvas.assertTrue(layoutIndex != -1, "State has menu but no layout");

		// The selection is shown by moving the state's layout time to that item's time.
		setStateTime(currentState, layouts.getMenuItemTime(layoutIndex, itemId));
		runMenuEventsOfType(TYPE_OPAQUE);
	}

	// Loads the state table and the menu tables from the flow data
	public void load(DataInputStream in) {
		GameCanvas.startTiming();
		try {
			// Stream format: a state count byte, then per state a layout short, a menu short, an
			// event count byte and events of type byte, code byte and param short; missing events
			// are filled with zero.
			int[] states = new int[FLOW_EVENT_SIZE * in.readByte()];
			for (int state = 0; state < states.length; state += FLOW_EVENT_SIZE) {
				states[state + FLOW_LAYOUT_INDEX] = readShortSafe(in);
				states[state + FLOW_MENU_INDEX] = readShortSafe(in);
				byte numEvents = in.readByte();
				GameCanvas.assertTrue(numEvents <= FLOW_EVENT_COUNT, "Too many events in flow data -- adjust FLOW_EVENT_COUNT");
				// Arguments are evaluated left to right, so the type, code and param are read in
				// that order.
				for (int event = 0; event < numEvents; event++)
					states[state + event + FLOW_EVENT_START] = packEvent(in.readByte(), in.readByte(), readShortSafe(in));
				for (int event = numEvents; event < FLOW_EVENT_COUNT; event++)
					states[state + event + FLOW_EVENT_START] = packEvent((byte) 0, (byte) 0, (short) 0);
			}
			flowData = states;

			// Menus
			int[][] menus = new int[in.readByte()][];
			// Menus follow: a count byte, then per menu a mode byte, an item count byte and, per
			// item, a show-flag short plus up to three events.
			for (int i = 0; i < menus.length; i++) {
				byte mode = in.readByte();
				short numItems = in.readByte();
				int[] menu = new int[4 + numItems * 4];
				menu[0] = numItems;
				menu[1] = 0; // Current item
				menu[2] = mode;
				// Menus start on item 0 with wrapping on.
				menu[3] = 1; // Loop
				for (int o = 4; o < menu.length; o += 4) {
					menu[o + 0] = readShortSafe(in);
					byte numItemEvents = in.readByte();
					GameCanvas.assertTrue(numItemEvents <= 3, "Too many events in menu item -- increase ITEM_EVENT_COUNT");
					for (int event = 0; event < numItemEvents; event++)
						menu[o + 1 + event] = packEvent(in.readByte(), in.readByte(), readShortSafe(in));
					for (int event = numItemEvents; event < 3; event++)
						menu[o + 1 + event] = packEvent((byte) 0, (byte) 0, (short) 0);
				}
				menus[i] = menu;
			}
			menuItems = menus;
		} catch (IOException ex) {
			flowData = null;
			menuItems = null;
			GameCanvas.assertTrue(false, "failed to load flow.bin");
		}
		GameCanvas.logTiming("Flow load time");
	}

	/**
	 * Returns -1 on a read error instead of throwing, so a short cut off mid-value reads as -1.
	 */
	private final short readShortSafe(DataInputStream in) {
		try {
			return in.readShort();
		} catch (IOException ex) {
		}
		return -1;
	}

	/**
	 * Type goes in bits 0-7, code in bits 8-15 and the param in bits 16-31; type 2, code 1, param
	 * 5 packs to 0x50102.
	 */
	private int packEvent(byte type, byte code, short value) {
		return (0xFF & type) | (code << 8) | (value << 16);
	}

	private byte getEventType(int combined) {
		return (byte) (0xFF & combined);
	}

	private byte getEventCode(int combined) {
		return (byte) (combined >> 8);
	}

	/**
	 * The arithmetic shift keeps the sign, so a packed param of -1 unpacks to -1.
	 */
	private short getEventParam(int combined) {
		return (short) (combined >> 16);
	}

	// Runs the current state's events of the given type
	private void runStateEventsOfType(int eventType) {
		// The zero padding has type TYPE_ENTER, so it never matches the types requested here.
		int[] flowEvents = flowData;
		for (int i = 0; i < FLOW_EVENT_COUNT; i++) {
			int event = flowEvents[getCurrentState() * FLOW_EVENT_SIZE + FLOW_EVENT_START + i];
			if (getEventType(event) == eventType)
				runEvent(event);
		}
	}

	private void runMenuEventsOfType(int eventType) {
		for (int i = 0; i < 3; i++) {
			int event = getMenuEvent(TYPE_ENTER + 1 + i);
			if (getEventType(event) == eventType)
				runEvent(event);
		}
	}

	/**
	 * Plays a sound chosen by the event's type and code, then schedules navigation or forwards
	 * other codes to the listener.
	 */
	private void runEvent(int event) {
		byte type = getEventType(event);
		byte code = getEventCode(event);
		short param = getEventParam(event);

		if (type == TYPE_PAD_ONCE) {
			if (code != ACTION_CLEARFLAG && code != ACTION_HIDE_LINE)
				GameCanvas.getInstance().playEffect(4);
		} else if (type == TYPE_TIMER) {
			GameCanvas.getInstance().playEffect(5);
		} else if ((type == TYPE_PRESS || type == TYPE_LEAVE) && code == ACTION_JUMP || code == ACTION_KILLBUDDY) {
			GameCanvas.getInstance().playEffect(6);
		}

		switch (code) {
		case ACTION_JUMP:
			scheduleNext(param);
			break;
		case ACTION_PUSH:
			schedulePush(param);
			break;
		case ACTION_POP:
			scheduleStackPop();
			break;
		case ACTION_REPLACE:
			scheduleReplace(param);
			break;
		// Every code other than the four navigation actions, including ACTION_CLEARFLAG and
		// ACTION_START, goes to the listener as a parameter.
		default:
			listener.setParam(code, param);
		} // end switch
	}

	private boolean canTrigger(AbstractScene scene, int event, int keys, int arg) {
		GameCanvas.getInstance();
		boolean pressed = false;
		// Types without a case, such as TYPE_ENTER, TYPE_OPAQUE and TYPE_LEAVE_LEVEL, never fire
		// from input.
		switch (getEventType(event)) {
		case TYPE_LEAVE:
			pressed = scene.applyKeyMask(keys, arg, 0x8010, 0);
			break;
		case TYPE_PRESS:
			pressed = scene.applyKeyMask(keys, arg, 0x10040, 0);
			break;
		case TYPE_MENU:
			pressed = scene.applyKeyMask(keys, arg, 0x2004, 0);
			break;
		case TYPE_PAD:
			pressed = scene.applyKeyMask(keys, arg, 0x4100, 0);
			break;
		case TYPE_PAD_ONCE:
			pressed = scene.applyKeyMask(keys, arg, 0x1020, 1);
			break;
		case TYPE_TIMER:
			pressed = scene.applyKeyMask(keys, arg, 0x80000, 2);
			break;
		}// end switch
		return pressed;
	}
}
