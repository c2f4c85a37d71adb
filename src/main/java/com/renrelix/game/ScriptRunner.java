/*
 * Runs event scripts on the map. Area events, scene exits and auto events are loaded into
 * EntryData arrays. The check and find methods test the player's rectangle against those arrays,
 * and startEvent hands the chosen event to update. Each update call runs script lines in order
 * through executeCommand, chaining through every line whose command moves scriptPos forward with
 * advanceScript. It stops at a line that waits for a later advanceScript call or at a timed pause.
 * Condition commands leave a pass or fail in conditionResult, advanceScript turns that into
 * branchOk, braces record that flag per depth, and isBranchOpen skips closed blocks. The locked
 * flag is set by startEvent and cleared by endScript, and while it is set no other event can
 * start.
 */
package com.renrelix.game;

import app.ui.overlay.Graphics;
import java.util.Vector;

// Event script engine: loads event definitions and runs their scripts command
// by command, with nested conditional blocks.
public class ScriptRunner {
   /**
    * Scene exit found by the latest checkSceneTouch call, or null. Every call made while no script
    * holds the lock overwrites it.
    */
   public EntryData         touchEvent;
   /**
    * Event whose script update runs. startEvent sets it and endScript clears it, and update runs
    * no lines while it is null.
    */
   EntryData             currentEvent;
   /**
    * True from startEvent until endScript. update returns at once while it is false.
    */
   public boolean         running;
   /**
    * Set together with pendingEvent by findTriggeredEvent when the player stands on a manual area
    * event of kind 1 or lower that has not happened yet. Cleared when none is found.
    */
   public boolean     hasPendingEvent;
   EntryData         pendingEvent;
   /**
    * Exit zones built by loadSceneEvents, one for each pairing of an exit area with a matching
    * connection row. Null when the scene has none.
    */
   private EntryData[]      sceneEvents;
   /**
    * Area events from loadAreaEvents that passed the scene and prerequisite filters. The touch
    * methods search them, and render and drawEventLabels draw them.
    */
   private EntryData[] areaEvents;
   /**
    * The battle-result condition compares its number token against this value. The only write in
    * this class is the reset to 0 in startEvent.
    */
   byte      battleResult;
   /**
    * Set by the forced-defeat battle command. This class only ever sets it to true.
    */
   public boolean   forceDefeat;
   /**
    * Set with skillEvent by findTriggeredEvent when the manual area event under the player has a
    * kind above 1. After that call, at most one of this flag and hasPendingEvent is true.
    */
   public boolean  hasSkillEvent;
   EntryData        skillEvent;
   /**
    * Set by the story battle command. This class only ever sets it to true.
    */
   boolean           storyMode;

   /**
    * Index of the script line to run next. advanceScript moves it, and the event ends once it
    * passes the last line.
    */
   private short          scriptPos;
   private short          lastPos   = -1;
   /**
    * Set to N by the repeat command and counted down once for each line that update reaches. While
    * it is above 0, advanceScript(1) moves on at once instead of waiting.
    */
   private short        repeatTotal;
   /**
    * Copy of the repeat count. advanceScript modes 0 and 2 count it down, and mode 2 only moves
    * the pointer once it reaches 0.
    */
   private short              repeatLeft;
   private boolean     inBlockComment;
   /**
    * Held while an event runs: startEvent sets it, endScript clears it, and every method that
    * could start another event checks it.
    */
   public boolean     locked;
   /**
    * Area event last matched by checkAreaTouch. It is kept while the player stays in the same
    * zone, so that zone is not triggered again each frame, and cleared when the player is in no
    * zone.
    */
   private EntryData       activeEvent;
   private EntryData      matchedEvent;
   /**
    * Brace nesting level. { raises it and } lowers it, never below 0. Condition and choice entries
    * are keyed by it.
    */
   private short                depth;
   /**
    * Pairs of [depth, flag] stored flat. Even slots hold a depth; odd slots hold 1 if the block
    * opened at that depth runs and 0 if it is skipped. Example: [1, 1, 2, 0] means the outer block
    * runs and the inner one is skipped.
    */
   private short[]                 conditionFlags;
   /**
    * Pairs of [depth as text, chosen value] stored flat. setStringValue writes them, and the
    * 'chosen' condition reads them through getStringValue.
    */
   private String[]            stringFlags;
   /**
    * Outcome of the condition commands on the current line: 0 none, 1 passed, 2 failed. A later
    * pass on the same line never overwrites a 2, so chained conditions on one line act as AND.
    * advanceScript copies the outcome into branchOk and resets it to 0.
    */
   private byte                 conditionResult;
   /**
    * Whether the last evaluated condition held; the next { records it for its depth. It starts
    * true, so a block with no condition before it runs.
    */
   private boolean    branchOk;
   /**
    * Pause state for the pause command: pauseStart is when the pause began and pauseDuration its
    * length in milliseconds.
    */
   private boolean           pausing;
   private long                  pauseStart;
   private short                 pauseDuration;
   /**
    * Colour toggle and frame counter for render's blinking markers; each colour lasts 11 render
    * calls.
    */
   private int            blinkPhase;
   private int             blinkTick;
   /**
    * Set by the run-auto-event command just before the scene change. This class never clears it.
    */
   public static boolean           inAutoEvent = false;
   /**
    * Auto events from /bin/autoEvent.txt, indexed by their 1-based number minus 1. loadAutoEvents
    * fills it, and the run-auto-event command loads it on first use.
    */
   public static EntryData[]      autoEvents;

   // Finds the first enabled, auto-triggered event that overlaps the given
   // rectangle and has not happened yet.
   private EntryData findEvent(short[] spot, EntryData[] events) {
      // While a script holds the lock nothing can trigger, so the search returns null at once.
      if (locked) {
         return null;
      } else if (spot != null && events != null) {
         for(int i = 0; events != null && i < events.length; ++i) {
            // Rectangles are [x, y, width, height], as the drawing code uses them. The first match
            // in array order wins. The event's flagged field (enabled) and locked field (triggers
            // on contact) must both be set, and the id check keeps a finished one-shot event from
            // firing again.
            if (ResourceUtil.rectsIntersect(events[i].xs[0], events[i].xs[1], events[i].xs[2], events[i].xs[3], spot[0], spot[1], spot[2], spot[3]) && events[i].flagged && events[i].locked && !GameData.isUnlocked(events[i].id)) {
               return events[i];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   // Places an actor, shows them, and moves the whole party along when the
   // actor is the player.
   public static void setActorPosition(short actorId, int x, int y, int facing) {
      // findRole looks the actor up in the current scene. If the actor is absent, only the camera
      // and teleport flags below are reset.
      Combatant role = GameCanvas.instance.menuView.findRole(actorId);
      if (role != null) {
         role.setPosition(x, y);
         role.setFacing(facing);
         role.visible = true;
         // Behavior mode 1 marks the player. The role returned by MapScene.findPlayerRole is moved
         // too, its trail is rebuilt at the new spot, the followers are refreshed, and every team
         // member the teleport command hid is shown again.
         if (role.behaviorMode == 1) {
            role = MapScene.findPlayerRole();
            if (role != null) {
               role.setPosition(x, y);
               role.setFacing(facing);
               role.buildTrail();
               GameData.refreshTeamFollowers();

               for(int i = 0; GameData.team != null && i < GameData.team.length; ++i) {
                  GameData.team[i].visible = true;
               }
            }
         }
      }

      // These flags are reset on every call, whether or not the actor was found: camera focus is
      // dropped and the teleporting flag set by the teleport command is cleared.
      GameCanvas.instance.menuView.focusCamera = false;
      GameCanvas.instance.menuView.useTargetPosition = false;
      GameCanvas.instance.menuView.teleporting = false;
   }


   // Looks up an actor by ID or creates a new one, places them on the map, and
   // optionally marks them dead.
   public static void placeActor(short actorId, int x, int y, int facing, int dead) {
      // An actor already in the scene is reused. IDs 1 to 3 are first re-initialised through
      // GameData.initRole with no team text.
      Combatant role = GameCanvas.instance.menuView.findRole(actorId);
      if (role != null) {
         if (actorId == 1 || actorId == 2 || actorId == 3) {
            GameData.initRole(role, (String)null);
         }

         role.posX = (short)x;
         role.posY = (short)y;
         role.setFacing(facing);
         // dead is only ever set, never cleared, so an existing actor that is already dead stays
         // dead when 0 is passed.
         role.endTurn();
         if (dead == 1) {
            role.dead = true;
         }
      } else {
         // A missing actor is created with no team text and added to the scene layers so it is
         // part of the scene.
         Combatant created = GameData.createRole(actorId, (String)null);
         created.posX = (short)x;
         created.posY = (short)y;
         created.setFacing(facing);
         created.endTurn();
         if (dead == 1) {
            created.dead = true;
         }

         GameCanvas.instance.menuView.sceneLayers.addObject(created);
      }

   }

   // Records whether the block at the current depth is executed.
   private void setCondition(boolean flag) {
      int i;
      if (conditionFlags != null) {
         // Steps two slots at a time over the [depth, flag] pairs; an existing pair for this depth
         // is overwritten in place.
         for(i = 0; i < conditionFlags.length; i += 2) {
            if (conditionFlags[i] == depth) {
               conditionFlags[i + 1] = flag ? (short)1 : 0;
               return;
            }
         }

         // With no pair for this depth yet, the array grows by one pair at the end. The pairs stay
         // in the order their depths were opened, which the truncation in removeCondition relies
         // on.
         short[] grown = new short[conditionFlags.length + 2];
         System.arraycopy(conditionFlags, 0, grown, 0, conditionFlags.length);
         conditionFlags = grown;
         conditionFlags[conditionFlags.length - 2] = depth;
         conditionFlags[conditionFlags.length - 1] = flag ? (short)1 : 0;
      } else {
         conditionFlags = new short[2];
         conditionFlags[0] = depth;
         conditionFlags[1] = flag ? (short)1 : 0;
      }

   }

   // Shows a tip message; the optional next token selects its style.
   private static void playEffect(String[] script, int index) {
      // The message is script[index]. The token after it, if present, is parsed as the style byte,
      // otherwise the style is 0. The script is not advanced here, so the tip line waits for an
      // advanceScript call.
      if (script != null) {
         byte style = index + 1 < script.length ? ResourceUtil.parseByte(script[index + 1]) : 0;
         GameCanvas.instance.showMessage(script[index], style, 1);
      }
   }

   // Splits a list into entries and expands dash-separated ranges into
   // individual IDs.
   public static short[] parseIdList(String text, String separator) {
      // Stays null when the text has no parts; the method returns null, not an empty array, in
      // that case.
      short[] result = null;

      String[] parts = ResourceUtil.splitString(text, separator);

      for(int i = 0; parts != null && i < parts.length; ++i) {
         // Each part is split on '-'. With two or more numbers it is an inclusive range from the
         // first to the second; otherwise it is a single ID. Example: "1,3-5" with separator ","
         // gives [1, 3, 4, 5]. A range whose start is above its end adds nothing.
         short[] range = ResourceUtil.getShortArrayValue(parts[i], "-");
         if (range != null) {
            if (range.length > 1) {
               // The counter is an int that is cast back to short after each step, so it follows
               // short values.
               for(int value = range[0]; value <= range[1]; value++, value = (short)value) {
                  result = ResourceUtil.appendShort(result, value);
               }
            } else {
               result = ResourceUtil.appendShort(result, range[0]);
            }
         }
      }

      return result;
   }

   // Loads the auto events defined in /bin/autoEvent.txt.
   public static void loadAutoEvents() {
      // Cleared first, so a missing file or a file with no events leaves null rather than the old
      // list.
      autoEvents = null;
      String text = ResourceUtil.loadTextAuto("/bin/autoEvent.txt");
      if (text != null) {
         Vector eventList = new Vector();
         // eventAmount gives how many numbered blocks to read. Each block lies between eventN: and
         // eventNEnd, with N counted from 1.
         short amount = ResourceUtil.getShortValue(text, "eventAmount");

         for(int i = 0; i < amount; ++i) {
            String eventData = ResourceUtil.substringBetween(text, "event" + (i + 1) + ":", "event" + (i + 1) + "End");
            short id = ResourceUtil.getShortValue(eventData, "id");
            String scriptName = ResourceUtil.getValueByKey(eventData, "name");
            boolean active = ResourceUtil.isKeyNonZero(eventData, "enable");
            String[][] script = ResourceUtil.readStringRows(eventData, "script:", "scriptEnd", "=");
            // The focus list is kept in frames; its first value is the scene the run-auto-event
            // command switches to.
            short[] focus = ResourceUtil.parseShortArray(eventData, "focus");
            EntryData event = new EntryData();
            event.id = id;
            event.label = scriptName;
            // With xs null, auto events are never passed to findEvent here; they start only by
            // number, through playEvent.
            event.xs = null;
            // locked true and visible false make the event auto-triggered and one-shot. When it
            // finishes, update adds its id to the happened list if the id is above 0, and
            // playEvent then refuses to start it.
            event.locked = true;
            event.visible = false;
            event.flagged = active;
            event.entries = script;
            event.frames = focus;
            eventList.addElement(event);
         }

         // autoEvents stays null when no block was read.
         if (eventList.size() > 0) {
            autoEvents = new EntryData[eventList.size()];
            eventList.copyInto(autoEvents);
         }
      }

   }

   // Starts an auto-triggered event unless a script is already running.
   private void tryStartEvent(EntryData event) {
      // Both the runner lock and the event's own locked (auto) field are checked, and startEvent
      // checks the runner lock again.
      if (!locked && event.locked) {
         startEvent(event);
      }

   }

   // Runs one script line: block braces, condition checks and every supported
   // command. Conditions that hold run the rest of the line as a command.
   private void executeCommand(String[] command, int position) {
      // Closing brace: drops the condition and choice entries of the current depth and deeper,
      // then steps out one level. Braces are handled before the branch check, so nesting is still
      // counted inside skipped blocks.
      if (command[position].equals("}")) {
         removeCondition();
         removeStringValue();
         if (depth > 0) {
            --depth;
         }

         advanceScript(0);
      } else if (command[position].equals("{")) {
         // Opening brace: enters a new depth and records from branchOk whether the block runs.
         // branchOk holds the result of the last condition line.
         ++depth;
         setCondition(branchOk);
         advanceScript(0);
      } else if (!isBranchOpen()) {
         advanceScript(0);
      } else if (command[position].equals("对话")) {
         // Shows the tokens after the command as dialog, then waits through advanceScript(1)
         // unless a repeat count is active.
         GameCanvas.instance.menuView.showDialog(command, position + 1);
         advanceScript(1);
      } else if (command[position].equals("战斗")) {
         // The battle commands only hand the line to showDialogLines and do not advance. The story
         // and forced-defeat variants first set storyMode or forceDefeat.
         GameCanvas.instance.menuView.showDialogLines(command, position + 1);
      } else if (command[position].equals("剧情战斗")) {
         storyMode = true;
         GameCanvas.instance.menuView.showDialogLines(command, position + 1);
      } else if (command[position].equals("清除BOSS")
            || command[position].equals("清除敌人")
            || command[position].equals("清除人物")) {
         // The clear commands pass the id token to startInteraction and wait.
         GameCanvas.instance.menuView.startInteraction(ResourceUtil.parseShort(command[position + 1]));
      } else if (command[position].equals("复活角色")
            || command[position].equals("复活")) {
         // The revive commands pass the token to addTask and wait.
         GameCanvas.instance.menuView.addTask(ResourceUtil.parseInt(command[position + 1]));
      } else if (command[position].equals("更新阶段")) {
         // Sets the story phase that the phase condition below compares against.
         GameData.storyPhase = ResourceUtil.parseByte(command[position + 1]);
         advanceScript(0);
      } else if (command[position].equals("阶段")) {
         // Condition pattern shared by the checks below. On a pass, conditionResult becomes 1
         // unless an earlier check on the line already failed, and any tokens after the arguments
         // run as a command whose own advance applies the result. On a fail it becomes 2 and the
         // rest of the line is skipped. Example: 'phase 3 dialog …' with storyPhase 3 shows the
         // dialog; with storyPhase 2 it only sets branchOk false.
         if (GameData.storyPhase == ResourceUtil.parseByte(command[position + 1])) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("去除事件")
            || command[position].equals("完成事件")) {
         // Adds the id to GameData.unlockedIds, which the happened and not-happened conditions and
         // the prerequisites in loadAreaEvents test.
         GameData.addUnlockedId(ResourceUtil.parseInt(command[position + 1]));
         advanceScript(0);
      } else if (command[position].equals("加入事件")) {
         // Removes the id again, so those checks treat the event as not happened.
         GameData.removeUnlockedId(ResourceUtil.parseInt(command[position + 1]));
         advanceScript(0);
      } else if (command[position].equals("获取道具")) {
         // The count token is optional; with only an id, one item is added.
         if (position + 2 <= command.length - 1) {
            GameData.addItem(ResourceUtil.parseInt(command[position + 1]),
                  ResourceUtil.parseInt(command[position + 2]));
         } else {
            GameData.addItem(ResourceUtil.parseInt(command[position + 1]), 1);
         }

         advanceScript(0);
      } else if (command[position].equals("获取材料")) {
         if (position + 2 <= command.length - 1) {
            GameData.addStuffItem(ResourceUtil.parseInt(command[position + 1]),
                  ResourceUtil.parseInt(command[position + 2]));
         } else {
            GameData.addStuffItem(ResourceUtil.parseInt(command[position + 1]), 1);
         }

         advanceScript(0);
      } else if (command[position].equals("获取装备")) {
         // Equipment passes 2 when no second token is given, while items and materials pass 1.
         if (position + 2 <= command.length - 1) {
            GameData.equipItem(ResourceUtil.parseInt(command[position + 1]),
                  ResourceUtil.parseInt(command[position + 2]));
         } else {
            GameData.equipItem(ResourceUtil.parseInt(command[position + 1]), 2);
         }

         advanceScript(0);
      } else if (command[position].equals("获取技能")) {
         // With a role id and a skill, the skill goes to that party member if one is found. With
         // only one token, it goes to the team leader, team[0].
         if (position + 2 <= command.length - 1) {
            Combatant role = MapScene.findPartyRole(ResourceUtil.parseShort(command[position + 1]));
            if (role != null) {
               GameData.addSkill(role, ResourceUtil.parseByte(command[position + 2]));
            }
         } else if (position + 1 <= command.length - 1) {
            GameData.addSkill(GameData.team[0], ResourceUtil.parseInt(command[position + 1]));
         }

         advanceScript(0);
      } else if (command[position].equals("扣除技能")) {
         // Same token layout as the learn command, but the skill is removed.
         if (position + 2 <= command.length - 1) {
            Combatant role = MapScene.findPartyRole(ResourceUtil.parseShort(command[position + 1]));
            if (role != null) {
               GameData.removeSkill(role, ResourceUtil.parseByte(command[position + 2]));
            }
         } else if (position + 1 <= command.length - 1) {
            GameData.removeSkill(GameData.team[0], ResourceUtil.parseInt(command[position + 1]));
         }

         advanceScript(0);
      } else if (command[position].equals("提示信息")
            || command[position].equals("提示")) {
         // The tip text is the token after the command and the optional next token its style; the
         // script waits here.
         playEffect(command, position + 1);
      } else if (command[position].equals("换场景")) {
         // The second and third tokens are the scene code and the exit index. Tokens from the
         // fourth on are role ids appended to sceneCompanions before the change. The script does
         // not advance here.
         if (position + 3 < command.length) {
            for(int i = position + 3; i < command.length; ++i) {
               GameCanvas.instance.menuView.sceneCompanions = ResourceUtil.appendShort(
                     GameCanvas.instance.menuView.sceneCompanions, ResourceUtil.parseShort(command[i]));
            }
         }

         GameCanvas.instance.menuView.changeScene(ResourceUtil.parseShort(command[position + 1]),
               ResourceUtil.parseByte(command[position + 2]));
      } else if (command[position].equals("瞬移")) {
         // Teleport tokens are role id, x, y, an optional facing that defaults to the current one,
         // and an optional fade switch that defaults to 1.
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         Combatant role = GameCanvas.instance.menuView.findRole(roleId);
         if (role != null) {
            short targetX = ResourceUtil.parseShort(command[position + 2]);
            short targetY = ResourceUtil.parseShort(command[position + 3]);
            byte facing = role.facing;
            if (position + 4 < command.length) {
               facing = ResourceUtil.parseByte(command[position + 4]);
            }

            // With the fade on, the role is not moved here. The target goes into pendingSceneData
            // with a trailing 0, pendingFlag is set, and a disappear animation plays at the old
            // spot. With the fade off, setActorPosition places the role at once. The script waits
            // in both cases.
            if ((position + 5 < command.length ? ResourceUtil.parseByte(command[position + 5]) : 1) == 1) {
               GameCanvas.instance.menuView.fadeTeleport = true;
            }

            GameCanvas.instance.menuView.teleporting = true;
            // The role is hidden, and the whole team too when the role is the player (behavior
            // mode 1); setActorPosition shows them again.
            role.visible = false;
            if (role.behaviorMode == 1) {
               for(int i = 0; GameData.team != null
                     && i < GameData.team.length; ++i) {
                  GameData.team[i].visible = false;
               }
            }

            if (GameCanvas.instance.menuView.fadeTeleport) {
               GameCanvas.instance.menuView.pendingSceneData = new short[]{
                     roleId, targetX, targetY, (short) facing, 0};
               GameCanvas.instance.menuView.skillAnim = new Cloud();
               GameCanvas.instance.menuView.skillAnim.loadSheet(
                     "/sys/disappear.av", "/sys/pics", 1);
               GameCanvas.instance.menuView.skillAnim.setPosition(
                     role.posX, role.posY);
               GameCanvas.instance.menuView.pendingFlag = true;
            } else {
               setActorPosition(roleId, targetX, targetY, facing);
            }
         } else {
            // Unknown role: the teleport is skipped and the script moves on.
            advanceScript(0);
         }
      } else if (command[position].equals("转向")) {
         // Sets the facing and resets the role to frame 0; a missing role is ignored.
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         Combatant role = GameCanvas.instance.menuView.findRole(roleId);
         if (role != null) {
            role.setFacing(ResourceUtil.parseByte(command[position + 2]));
            role.setFrame(0);
         }

         advanceScript(0);
      } else if (command[position].equals("走动")) {
         // Any exception from a malformed walk line, such as a missing token, skips the line
         // instead of stopping the script.
         try {
            short roleId = ResourceUtil.parseShort(command[position + 1]);
            short roleIndex = GameData.findRoleIndex(roleId);
            // A role whose file does not end in .av is not moved, and the line is skipped.
            if (roleIndex >= 0 && !GameData.roleFiles[roleIndex].endsWith(".av")) {
               advanceScript(0);
               return;
            }

            Combatant role = GameCanvas.instance.menuView.findRole(roleId);
            if (role != null) {
               byte direction = ResourceUtil.parseByte(command[position + 2]);
               byte speed = 5;
               // Directions below 4 walk along a facing by the distance token, with an optional
               // speed that defaults to 5. A negative distance also turns autoWander off, and 0
               // does not move. Directions 4 and above walk to a target given by tokens 3 to 5,
               // with an optional speed in token 6; 4 switches autoPatrol on and higher values
               // switch it off.
               if (direction < 4) {
                  role.setFacing(direction);
                  int distance = ResourceUtil.parseInt(command[position + 3]);
                  if (position + 4 < command.length) {
                     speed = ResourceUtil.parseByte(command[position + 4]);
                  }

                  if (distance > 0) {
                     role.moveAlongFacing(distance, speed);
                  } else if (distance < 0) {
                     role.autoWander = false;
                     role.moveAlongFacing(distance, speed);
                  }
               } else {
                  if (direction == 4) {
                     role.autoPatrol = true;
                  } else {
                     role.autoPatrol = false;
                  }

                  byte targetSpeed = position + 6 < command.length ? ResourceUtil.parseByte(command[position + 6]) : 5;
                  role.setTarget(ResourceUtil.parseInt(command[position + 3]),
                        ResourceUtil.parseInt(command[position + 4]),
                        ResourceUtil.parseInt(command[position + 5]), targetSpeed);
               }

               // After the walk starts, the script waits unless a repeat count is active.
               advanceScript(1);
               return;
            }

            // With no role in the scene, mode 2 moves on only once the repeat count has run out.
            advanceScript(2);
         } catch (Exception e) {
            advanceScript(0);
         }
      } else if (command[position].equals("战斗结果")) {
         // Compares the number token with battleResult, using the condition pattern above.
         if (ResourceUtil.parseInt(command[position + 1]) == battleResult) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("对话中选择")
            || command[position].equals("选择")) {
         // The tokens after the command become the option list, and the script waits for a choice.
         if (GameCanvas.instance.menuView.dialogSystem == null) {
            GameCanvas.instance.menuView.dialogSystem = new MessageBox();
         }

         GameCanvas.instance.menuView.dialogSystem.options = new String[command.length
               - (position + 1)];

         for(int i = position + 1; i < command.length; ++i) {
            GameCanvas.instance.menuView.dialogSystem.options[i
                  - (position + 1)] = command[i];
         }

         GameCanvas.instance.menuView.dialogSystem.mode = MessageBox.MODE_OPTIONS;
         GameCanvas.instance.menuView.dialogActive = true;
         GameCanvas.instance.menuView.faceNpc();
         GameCanvas.instance.menuView.dialogSystem.active = true;
      } else if (command[position].equals("选择了")) {
         // Reads the choice stored for this depth and passes when it equals the token.
         String chosen = getStringValue();
         if (chosen != null && chosen.equals(command[position + 1])) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("加入任务")) {
         // Each listed quest is accepted if Quest knows it and it has not been taken yet. If at
         // least one was added, a message is shown and the script waits; otherwise it moves on.
         byte count = (byte) (command.length - (position + 1));
         boolean added = false;

         for(int i = 0; i < count; ++i) {
            short questId = ResourceUtil.parseShort(command[i + position + 1]);
            // A quest is added only when Quest.indexOfTask knows it and Quest.indexOfActiveQuest reports
            // it as not active (a negative result).
            if (Quest.indexOfTask(questId) >= 0 && Quest.indexOfActiveQuest(GameData.takenQuests, questId) < 0) {
               Quest.acceptQuest(questId);
               added = true;
            }
         }

         if (added) {
            GameCanvas.instance.showMessage(
                  "加入新任务，请到任务列表中查看！", (byte) 0, 1);
         } else {
            advanceScript(0);
         }
      } else if (command[position].equals("完成任务")) {
         // Nothing to do; the script does not advance here.
      } else if (command[position].equals("移除任务")) {
         // Each listed quest that is taken gets claimReward, whether complete or not. The script
         // waits only if one of them was complete, and otherwise moves on.
         byte count = (byte) (command.length - (position + 1));
         boolean completed = false;

         for(int i = 0; i < count; ++i) {
            short questId = ResourceUtil.parseShort(command[i + position + 1]);
            if (Quest.indexOfTask(questId) >= 0) {
               short questIndex = Quest.indexOfActiveQuest(GameData.takenQuests, questId);
               if (questIndex >= 0) {
                  if (GameData.takenQuests[questIndex].isComplete()) {
                     completed = true;
                  }

                  Quest.claimReward(questId);
               }
            }
         }

         if (!completed) {
            advanceScript(0);
         }
      } else if (command[position].equals("有任务")) {
         if (Quest.indexOfActiveQuest(GameData.takenQuests, ResourceUtil.parseShort(command[position + 1])) >= 0) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("无任务")) {
         if (Quest.indexOfActiveQuest(GameData.takenQuests, ResourceUtil.parseShort(command[position + 1])) < 0) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("接任务判断")) {
         // The second token picks the sense: 1 passes when Quest.canAccept holds, any other value
         // passes when it does not.
         int questId = ResourceUtil.parseInt(command[position + 1]);
         boolean expected = ResourceUtil.parseByte(command[position + 2]) == 1;
         if (expected ? Quest.canAccept(questId) : !Quest.canAccept(questId)) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 3 < command.length) {
               executeCommand(command, position + 3);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("交任务判断")) {
         int questId = ResourceUtil.parseInt(command[position + 1]);
         boolean expected = ResourceUtil.parseByte(command[position + 2]) == 1;
         if (expected ? Quest.isReadyToTurnIn(questId)
               : !Quest.isReadyToTurnIn(questId)) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 3 < command.length) {
               executeCommand(command, position + 3);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("已发生事件")
            || command[position].equals("已发生")) {
         int eventId = ResourceUtil.parseInt(command[position + 1]);
         if (ResourceUtil.containsInt(GameData.unlockedIds, eventId)) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("未发生事件")
            || command[position].equals("未发生")) {
         int eventId = ResourceUtil.parseInt(command[position + 1]);
         if (!ResourceUtil.containsInt(GameData.unlockedIds, eventId)) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("有道具")) {
         if (GameData.countItem(ResourceUtil.parseInt(command[position + 1])) > 0) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("无道具")) {
         if (GameData.countItem(ResourceUtil.parseInt(command[position + 1])) <= 0) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 2 < command.length) {
               executeCommand(command, position + 2);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("有技能")) {
         int member = ResourceUtil.parseInt(command[position + 1]);
         int skillId = ResourceUtil.parseInt(command[position + 2]);
         // The member token is a 1-based index into GameData.team; the skill is looked up in that
         // member's auxChildren.
         if (GameData.findSkillIndex(GameData.team[member - 1].auxChildren, skillId) >= 0) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 3 < command.length) {
               executeCommand(command, position + 3);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("无技能")) {
         int member = ResourceUtil.parseInt(command[position + 1]);
         int skillId = ResourceUtil.parseInt(command[position + 2]);
         if (GameData.findSkillIndex(GameData.team[member - 1].auxChildren, skillId) < 0) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 3 < command.length) {
               executeCommand(command, position + 3);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("扣除道具")) {
         // Item and material removal use a count of one when the count token is absent.
         if (position + 2 <= command.length - 1) {
            GameData.consumeItem(ResourceUtil.parseInt(command[position + 1]),
                  ResourceUtil.parseInt(command[position + 2]));
         } else {
            GameData.consumeItem(ResourceUtil.parseInt(command[position + 1]), 1);
         }

         advanceScript(0);
      } else if (command[position].equals("扣除材料")) {
         if (position + 2 <= command.length - 1) {
            GameData.consumeStuffItem(ResourceUtil.parseInt(command[position + 1]),
                  ResourceUtil.parseInt(command[position + 2]));
         } else {
            GameData.consumeStuffItem(ResourceUtil.parseInt(command[position + 1]),
                  1);
         }

         advanceScript(0);
      } else if (command[position].equals("结束脚本")
            || command[position].equals("结束事件")) {
         // Ends the script at once, so the rest of the event does not run. Unlike a normal finish,
         // the event id is not marked as happened, because update finds currentEvent null
         // afterwards.
         endScript();
      } else if (command[position].equals("游戏结局")
            || command[position].equals("游戏结局2")
            || command[position].equals("结局")) {
         // The ending commands stop the music and store the chapter token. The second ending
         // variant also ends the script and marks the event id in its third token as happened; the
         // others neither end nor advance the script here.
         RenreLixMidlet.instance2.stopMusic();
         GameCanvas.instance.menuView.chapterIndex = ResourceUtil.parseByte(command[position + 1]);
         if (command[position].equals("游戏结局2")) {
            GameCanvas.instance.menuView.menuChoice = 2;
            endScript();
            GameData.addUnlockedId(ResourceUtil.parseInt(command[position + 2]));
         } else {
            GameCanvas.instance.menuView.menuChoice = 1;
         }

         GameCanvas.instance.menuView.sceneState = 3;
         GameCanvas.instance.menuView.loadStory();
      } else if (command[position].equals("场景抖动")
            || command[position].equals("抖动")) {
         GameCanvas.instance.menuView.screenShake = true;
         advanceScript(0);
      } else if (command[position].equals("场景抖动停")
            || command[position].equals("抖动停")) {
         GameCanvas.instance.menuView.screenShake = false;
         advanceScript(0);
      } else if (command[position].equals("加入队伍")
            || command[position].equals("加入")) {
         // Joining: an actor already in the scene is initialised from /bin/team.txt and added to
         // the team. An actor not in the scene is created from that file and also added to the
         // scene layers. For roles whose frame is 2 or 3, the matching roleN: block of the file is
         // loaded as battle info.
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         Combatant role = GameCanvas.instance.menuView.findRole(roleId);
         if (role != null) {
            String teamData = ResourceUtil.loadTextAuto("/bin/team.txt");
            GameData.initRole(role, teamData);
            GameData.addRoleToTeam(role, teamData);
            role.endTurn();
            if (role.frame == 2 || role.frame == 3) {
               GameData.loadRoleBattleInfo(role, ResourceUtil.substringBetween(teamData,
                     "role" + role.frame + ":", "role" + role.frame + "end"));
               // HP and MP (statValues 3 and 5) are refilled to their maxima: for an existing
               // actor only when its frame is 2 or 3, for a new one always.
               role.statValues[3] = role.totalMaxHpA();
               role.statValues[5] = role.totalMaxMpA();
            }
         } else {
            String teamData = ResourceUtil.loadTextAuto("/bin/team.txt");
            Combatant created = GameData.createRole(roleId, teamData);
            GameData.addRoleToTeam(created, teamData);
            GameCanvas.instance.menuView.sceneLayers.addObject(created);
            if (created.frame == 2 || created.frame == 3) {
               GameData.loadRoleBattleInfo(created, ResourceUtil.substringBetween(teamData,
                     "role" + created.frame + ":", "role" + created.frame + "end"));
            }

            created.statValues[3] = created.totalMaxHpA();
            created.statValues[5] = created.totalMaxMpA();
         }

         // setExtras receives the updated team array after the join.
         GameCanvas.instance.menuView.sceneLayers.setExtras(GameData.team);
         advanceScript(0);
      } else if (command[position].equals("离开队伍")
            || command[position].equals("离开")) {
         // Leaving: the role is removed from the team, the scene roles are refreshed and the
         // extras are reset to the new team.
         GameData.removeRole(ResourceUtil.parseShort(command[position + 1]));
         GameCanvas.instance.menuView.refreshRoles();
         GameCanvas.instance.menuView.sceneLayers.setExtras(GameData.team);
         advanceScript(0);
      } else if (command[position].equals("买道具")) {
         // The shop commands open the menu and wait. Buying takes a shop id and an optional name,
         // selling only an optional name. Opening the equipment shop also sets selectedEquip to
         // -1.
         String shopName = position + 2 < command.length ? command[position + 2] : "";
         GameCanvas.instance.menuView.openShop("买道具",
               ResourceUtil.parseInt(command[position + 1]), shopName);
      } else if (command[position].equals("卖道具")) {
         String shopName = position + 1 < command.length ? command[position + 1] : "";
         GameCanvas.instance.menuView.openShop("卖道具",
               0, shopName);
      } else if (command[position].equals("买装备")) {
         String shopName = position + 2 < command.length ? command[position + 2] : "";
         GameCanvas.instance.menuView.openShop("买装备",
               ResourceUtil.parseInt(command[position + 1]), shopName);
         GameCanvas.instance.menuView.selectedEquip = -1;
      } else if (command[position].equals("卖装备")) {
         String shopName = position + 1 < command.length ? command[position + 1] : "";
         GameCanvas.instance.menuView.openShop("卖装备",
               0, shopName);
      } else if (command[position].equals("升级装备")) {
         GameCanvas.instance.menuView.openUpgrade("升级装备",
               ResourceUtil.parseInt(command[position + 1]));
      } else if (command[position].equals("改变属性")) {
         // Adds the delta token to one of the party member's statValues, then syncs the role's
         // state. An index at or past the end of the array is ignored.
         Combatant role = MapScene.findPartyRole(ResourceUtil.parseShort(command[position + 1]));
         if (role != null) {
            int statIndex = ResourceUtil.parseInt(command[position + 2]);
            if (statIndex < role.statValues.length) {
               int delta = ResourceUtil.parseInt(command[position + 3]);
               int[] stats = role.statValues;
               stats[statIndex] += delta;
               GameData.syncRoleStates(new Combatant[]{role});
            }
         }

         advanceScript(0);
      } else if (command[position].equals("移除NPC")
            || command[position].equals("移除人物")) {
         // Removing a role takes it out of the layers, re-sorts and trims them, and plays a
         // disappear animation at its last position; the script waits. A missing role is skipped.
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         Combatant role = GameCanvas.instance.menuView.findRole(roleId);
         if (role != null) {
            short posX = role.posX;
            short posY = role.posY;
            GameCanvas.instance.menuView.sceneLayers.removeObject(role);
            GameCanvas.instance.menuView.sceneLayers.sortLayers();
            GameCanvas.instance.menuView.sceneLayers.trimArrays();
            Cloud effect = new Cloud();
            effect.loadSheet("/sys/disappear.av",
                  "/sys/pics", 1);
            effect.setPosition(posX, posY);
            GameCanvas.instance.menuView.bossSprite = effect;
         } else {
            advanceScript(0);
         }
      } else if (command[position].equals("改复活点")) {
         // Sets the scene and position number used for revival.
         GameData.liveBackScene = ResourceUtil.parseShort(command[position + 1]);
         GameData.liveBackPos = ResourceUtil.parseByte(command[position + 2]);
         advanceScript(0);
      } else if (command[position].equals("道具数量")
            || command[position].equals("道具数")) {
         // Count checks take an item id, an operator ('大于' or '>' for greater, '小于' or '<' for
         // less) and an amount. An unrecognised operator leaves conditionResult untouched and just
         // moves on, so branchOk keeps its earlier value.
         short itemId = ResourceUtil.parseShort(command[position + 1]);
         String operator = command[position + 2];
         int amount = ResourceUtil.parseInt(command[position + 3]);
         if (!operator.equals("大于") && !operator.equals(">")) {
            if (operator.equals("小于") || operator.equals("<")) {
               if (GameData.countItem(itemId) < amount) {
                  if (conditionResult == 0) {
                     conditionResult = 1;
                  }

                  if (position + 4 < command.length) {
                     executeCommand(command, position + 4);
                  } else {
                     advanceScript(0);
                  }
                  return;
               }

               conditionResult = 2;
            }
         } else {
            if (GameData.countItem(itemId) > amount) {
               if (conditionResult == 0) {
                  conditionResult = 1;
               }

               if (position + 4 < command.length) {
                  executeCommand(command, position + 4);
               } else {
                  advanceScript(0);
               }
               return;
            }

            conditionResult = 2;
         }

         advanceScript(0);
      } else if (command[position].equals("材料数量")
            || command[position].equals("材料数")) {
         // Material counts use the same operators and handling, counted with countStuffItem.
         short itemId = ResourceUtil.parseShort(command[position + 1]);
         String operator = command[position + 2];
         int amount = ResourceUtil.parseInt(command[position + 3]);
         if (!operator.equals("大于") && !operator.equals(">")) {
            if (operator.equals("小于") || operator.equals("<")) {
               if (GameData.countStuffItem(itemId) < amount) {
                  if (conditionResult == 0) {
                     conditionResult = 1;
                  }

                  if (position + 4 < command.length) {
                     executeCommand(command, position + 4);
                  } else {
                     advanceScript(0);
                  }
                  return;
               }

               conditionResult = 2;
            }
         } else {
            if (GameData.countStuffItem(itemId) > amount) {
               if (conditionResult == 0) {
                  conditionResult = 1;
               }

               if (position + 4 < command.length) {
                  executeCommand(command, position + 4);
               } else {
                  advanceScript(0);
               }
               return;
            }

            conditionResult = 2;
         }

         advanceScript(0);
      } else if (command[position].equals("判断属性")
            || command[position].equals("属性")) {
         // Scans GameData.roleStates for entries whose durationTicks equals the role token and
         // compares pointsX at the stat index. The first passing entry runs the rest of the line.
         // A failing entry sets 2 but the scan continues, and with no matching entry
         // conditionResult is left unchanged.
         int roleId = ResourceUtil.parseInt(command[position + 1]);
         int statIndex = ResourceUtil.parseInt(command[position + 2]);
         String operator = command[position + 3];
         int value = ResourceUtil.parseInt(command[position + 4]);
         boolean handled = false;
         if (!operator.equals("大于") && !operator.equals(">")) {
            if (!operator.equals("小于") && !operator.equals("<")) {
               advanceScript(0);
               return;
            }

            for(int i = 0; GameData.roleStates != null && i < GameData.roleStates.length; ++i) {
               if (GameData.roleStates[i].durationTicks == roleId) {
                  if (GameData.roleStates[i].pointsX[statIndex] < value) {
                     if (conditionResult == 0) {
                        conditionResult = 1;
                     }

                     if (position + 5 < command.length) {
                        executeCommand(command, position + 5);
                     } else {
                        advanceScript(0);
                     }
                     handled = true;
                     break;
                  }

                  conditionResult = 2;
               }
            }
         } else {
            for(int i = 0; GameData.roleStates != null && i < GameData.roleStates.length; ++i) {
               if (GameData.roleStates[i].durationTicks == roleId) {
                  if (GameData.roleStates[i].pointsX[statIndex] > value) {
                     if (conditionResult == 0) {
                        conditionResult = 1;
                     }

                     if (position + 5 < command.length) {
                        executeCommand(command, position + 5);
                     } else {
                        advanceScript(0);
                     }
                     handled = true;
                     break;
                  }

                  conditionResult = 2;
               }
            }
         }

         if (!handled) {
            advanceScript(0);
         }
      } else if (command[position].equals("播放动作")) {
         // Plays an animation on a role from frame 0 with the given play count; the script waits.
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         int animation = ResourceUtil.parseInt(command[position + 2]);
         // The play-count token is optional and defaults to 0. The script does not advance, and
         // animating is left set on the role.
         int playCount = position + 3 < command.length ? ResourceUtil.parseInt(command[position + 3]) : 0;
         Combatant role = GameCanvas.instance.menuView.findRole(roleId);
         if (role != null) {
            role.setFrame(0);
            role.video.setAnimation(animation);
            role.playCount = playCount;
            role.animating = true;
         }
      } else if (command[position].equals("休息")) {
         // Refills the HP and MP of every team member, syncs their states and shows a caption,
         // with default text and 1500 ms unless tokens override them. The script waits.
         for(int i = 0; i < GameData.team.length; ++i) {
            GameData.team[i].statValues[3] = GameData.team[i].totalMaxHpA();
            GameData.team[i].statValues[5] = GameData.team[i].totalMaxMpA();
         }

         GameData.syncRoleStates(GameData.team);
         GameCanvas.instance.menuView.sleepText = "睡了一夜...";
         if (position + 1 < command.length) {
            GameCanvas.instance.menuView.sleepText = command[position + 1];
         }

         GameCanvas.instance.menuView.captionDuration = 1500L;
         if (position + 2 < command.length) {
            GameCanvas.instance.menuView.captionDuration = ResourceUtil.parseLong(command[position + 2]);
         }

         GameCanvas.instance.menuView.captionStartTime = System.currentTimeMillis();
         GameCanvas.instance.menuView.showingCaption = true;
      } else if (command[position].equals("载入人物")) {
         // Loading a role only prepares it. An appear animation is placed at the target, and the
         // role id, position, facing and dead flag (default 0) go into pendingSceneData. The role
         // itself is not created here, and the script waits.
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         int posX = ResourceUtil.parseInt(command[position + 2]);
         int posY = ResourceUtil.parseInt(command[position + 3]);
         int facing = ResourceUtil.parseInt(command[position + 4]);
         byte dead = position + 5 < command.length ? ResourceUtil.parseByte(command[position + 5]) : 0;
         GameCanvas.instance.menuView.bossSprite = new Cloud();
         GameCanvas.instance.menuView.bossSprite.loadSheet(
               "/sys/appear.av", "/sys/pics", 1);
         GameCanvas.instance.menuView.bossSprite.setPosition(
               posX, posY);
         GameCanvas.instance.menuView.pendingSceneData = new short[]{
               roleId,
               (short) posX,
               (short) posY,
               (short) facing,
               (short) dead};
      } else if (command[position].equals("有装备")) {
         // The three tokens are passed to hasItemOrEquip as they are.
         if (GameData.hasItemOrEquip(ResourceUtil.parseInt(command[position + 1]),
               ResourceUtil.parseInt(command[position + 2]), ResourceUtil.parseByte(command[position + 3]))) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 4 < command.length) {
               executeCommand(command, position + 4);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("无装备")) {
         if (!GameData.hasItemOrEquip(ResourceUtil.parseInt(command[position + 1]),
               ResourceUtil.parseInt(command[position + 2]), ResourceUtil.parseByte(command[position + 3]))) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 4 < command.length) {
               executeCommand(command, position + 4);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("必败战斗")) {
         forceDefeat = true;
         GameCanvas.instance.menuView.showDialogLines(
               command, position + 1);
      } else if (command[position].equals("金钱数量")
            || command[position].equals("金钱")) {
         // For the money check, the operator comes first and then the amount. Pass, fail and
         // unknown operators are handled as in the item count check.
         String operator = command[position + 1];
         int amount = ResourceUtil.parseInt(command[position + 2]);
         if (!operator.equals("大于") && !operator.equals(">")) {
            if (operator.equals("小于") || operator.equals("<")) {
               if (GameData.money < amount) {
                  if (conditionResult == 0) {
                     conditionResult = 1;
                  }

                  if (position + 3 < command.length) {
                     executeCommand(command, position + 3);
                  } else {
                     advanceScript(0);
                  }
                  return;
               }

               conditionResult = 2;
            }
         } else {
            if (GameData.money > amount) {
               if (conditionResult == 0) {
                  conditionResult = 1;
               }

               if (position + 3 < command.length) {
                  executeCommand(command, position + 3);
               } else {
                  advanceScript(0);
               }
               return;
            }

            conditionResult = 2;
         }

         advanceScript(0);
      } else if (command[position].equals("平移")) {
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         Combatant role = GameCanvas.instance.menuView.findRole(roleId);
         if (role != null) {
            // Shifts posX or posY by the amount: 1 subtracts from y, 0 adds to y, 2 subtracts from
            // x and 3 adds to x. Other values do nothing, and the script moves on.
            byte direction = ResourceUtil.parseByte(command[position + 2]);
            if (direction == 1) {
               role.posY -= ResourceUtil.parseInt(command[position + 3]);
            } else if (direction == 0) {
               role.posY += ResourceUtil.parseInt(command[position + 3]);
            } else if (direction == 2) {
               role.posX -= ResourceUtil.parseInt(command[position + 3]);
            } else if (direction == 3) {
               role.posX += ResourceUtil.parseInt(command[position + 3]);
            }
         }

         advanceScript(0);
      } else if (command[position].equals("连续执行")) {
         // The pointer moves on first, then both counters are set to N. Example with N = 3: the
         // next line drops repeatTotal to 2 before it runs, so a dialog there advances at once.
         // The second line drops it to 1 and also advances. The third drops it to 0 and waits as
         // usual.
         advanceScript(0);
         repeatTotal = ResourceUtil.parseShort(command[position + 1]);
         repeatLeft = repeatTotal;
      } else if (command[position].equals("改变金钱")) {
         // Adds the token, which may be negative, and clamps the total at 0.
         GameData.money += ResourceUtil.parseInt(command[position + 1]);
         if (GameData.money < 0) {
            GameData.money = 0;
         }

         advanceScript(0);
      } else if (command[position].equals("播放背景音乐")) {
         // Music plays only when GameSettings allows it. The background command takes its track
         // from GameData.pendingText, while the switch command takes the file name token. The
         // script moves on either way.
         if (GameSettings.allowMusic) {
            RenreLixMidlet.instance2.stopMusic();
            RenreLixMidlet.instance2.playMusic(
                  GameData.pendingText, -1,
                  GameSettings.maxProgress);
         }

         advanceScript(0);
      } else if (command[position].equals("切换音乐")) {
         if (GameSettings.allowMusic) {
            String music = command[position + 1];
            RenreLixMidlet.instance2.stopMusic();
            RenreLixMidlet.instance2.playMusic(
                  music, -1,
                  GameSettings.maxProgress);
         }

         advanceScript(0);
      } else if (command[position].equals("人变飞")) {
         short posX;
         short posY;
         byte facing;
         // Position and facing come from three tokens when all are present, otherwise from the
         // leader. The change only happens when the leader's inBattle field is set, and the script
         // then moves on.
         if (position + 3 < command.length) {
            posX = ResourceUtil.parseShort(command[position + 1]);
            posY = ResourceUtil.parseShort(command[position + 2]);
            facing = ResourceUtil.parseByte(command[position + 3]);
         } else {
            posX = GameData.team[0].posX;
            posY = GameData.team[0].posY;
            facing = GameData.team[0].facing;
         }

         if (GameData.team[0].inBattle) {
            GameData.team[0].flag = true;
            GameData.team[0].takeOff(posX, posY, facing);
         }

         advanceScript(0);
      } else if (command[position].equals("飞变人")) {
         short posX;
         short posY;
         byte facing;
         if (position + 3 < command.length) {
            posX = ResourceUtil.parseShort(command[position + 1]);
            posY = ResourceUtil.parseShort(command[position + 2]);
            facing = ResourceUtil.parseByte(command[position + 3]);
         } else {
            posX = GameData.team[0].posX;
            posY = GameData.team[0].posY;
            facing = GameData.team[0].facing;
         }

         if (GameData.team[0].inBattle) {
            GameData.team[0].land(posX, posY,
                  facing);
         }

         advanceScript(0);
      } else if (command[position].equals("切换焦点")) {
         // Mode 0 aims the camera at a fixed point and mode 1 at a role. With a valid target the
         // script waits, a missing role skips the line, and any other mode does neither.
         byte mode = ResourceUtil.parseByte(command[position + 1]);
         if (mode == 0) {
            GameCanvas.instance.menuView.targetX = ResourceUtil.parseShort(command[position + 2]);
            GameCanvas.instance.menuView.targetY = ResourceUtil.parseShort(command[position + 3]);
            GameCanvas.instance.menuView.targetMode = 0;
            GameCanvas.instance.menuView.focusCamera = false;
            GameCanvas.instance.menuView.useTargetPosition = true;
         } else if (mode == 1) {
            short roleId = ResourceUtil.parseShort(command[position + 2]);
            GameCanvas.instance.menuView.focusRole = GameCanvas.instance.menuView.findRole(roleId);
            if (GameCanvas.instance.menuView.focusRole != null) {
               GameCanvas.instance.menuView.targetMode = 1;
               GameCanvas.instance.menuView.focusCamera = false;
               GameCanvas.instance.menuView.useTargetPosition = true;
            } else {
               advanceScript(0);
            }
         }
      } else if (command[position].equals("恢复焦点")) {
         // Returns the camera to normal; the script waits.
         GameCanvas.instance.menuView.focusCamera = false;
         GameCanvas.instance.menuView.useTargetPosition = false;
         GameCanvas.instance.menuView.focusRole = null;
      } else if (command[position].equals("显示表情")
            || command[position].equals("表情")) {
         // The emotion number is a 1-based index into GameData.emotions, whose row holds the sheet
         // file and the animation. Any marquee already shown for the role is flagged removed, so
         // only the new one stays. The script then waits unless a repeat count is active.
         if (GameData.emotions != null) {
            short roleId = (short) ResourceUtil.parseInt(command[position + 1]);
            Combatant role = GameCanvas.instance.menuView.findRole(roleId);
            if (role != null
                  && GameCanvas.instance.menuView.particleLayer != null) {
               byte emotion = (byte) ResourceUtil.parseInt(command[position + 2]);
               String sheetPath = "/emotion/"
                     + GameData.emotions[emotion - 1][0];
               short animation = (short) ResourceUtil.parseInt(GameData.emotions[emotion - 1][1]);
               Cloud sprite = new Cloud();
               sprite.loadSheet(sheetPath,
                     "/emotion/pics", 0);
               sprite.setAnimation(animation);
               Marquee marquee = new Marquee(
                     role, sprite);

               for(short i = 0; GameCanvas.instance.menuView.particleLayer.items != null && i < GameCanvas.instance.menuView.particleLayer.items.length; ++i) {
                  if (((Marquee) GameCanvas.instance.menuView.particleLayer.items[i]).content == role) {
                     ((Marquee) GameCanvas.instance.menuView.particleLayer.items[i]).removed = true;
                  }
               }

               GameCanvas.instance.menuView.particleLayer.add(marquee);
            }
         }

         advanceScript(1);
      } else if (command[position].equals("开启强怪")) {
         // With two tokens, every id from the first to the second inclusive is added to hintIds if
         // missing; with one token, just that id.
         if (position + 2 < command.length) {
            int id = ResourceUtil.parseShort(command[position + 1]);
            short lastId = ResourceUtil.parseShort(command[position + 2]);

            for(; id <= lastId; id++, id = (short) id) {
               if (!ResourceUtil.containsShort(GameData.hintIds, id)) {
                  GameData.hintIds = ResourceUtil.appendShort(GameData.hintIds, id);
               }
            }
         } else if (!ResourceUtil.containsShort(GameData.hintIds, ResourceUtil.parseInt(command[position + 1]))) {
            GameData.hintIds = ResourceUtil.appendShort(GameData.hintIds, ResourceUtil.parseInt(command[position + 1]));
         }

         advanceScript(0);
      } else if (command[position].equals("关闭强怪")) {
         // Same token layout as the command above, but the ids are removed.
         if (position + 2 < command.length) {
            int id = ResourceUtil.parseShort(command[position + 1]);
            short lastId = ResourceUtil.parseShort(command[position + 2]);

            for(; id <= lastId; id++, id = (short) id) {
               if (ResourceUtil.containsShort(GameData.hintIds, id)) {
                  GameData.hintIds = ResourceUtil.removeShort(GameData.hintIds, id);
               }
            }
         } else if (ResourceUtil.containsShort(GameData.hintIds, ResourceUtil.parseInt(command[position + 1]))) {
            GameData.hintIds = ResourceUtil.removeShort(GameData.hintIds, ResourceUtil.parseInt(command[position + 1]));
         }

         advanceScript(0);
      } else if (command[position].equals("暂停")) {
         // Pause in milliseconds: update holds the script until more than that time has passed,
         // then advances. A value of zero or less skips the pause.
         pauseDuration = ResourceUtil.parseShort(command[position + 1]);
         if (pauseDuration > 0) {
            pauseStart = System.currentTimeMillis();
            pausing = true;
         } else {
            advanceScript(0);
         }
      } else if (command[position].equals("开启飞行")) {
         // Enabling flight also sets SmsShop.swordLevel to 2.
         SmsShop.swordLevel = 2;
         MapScene.flightEnabled = true;
         advanceScript(0);
      } else if (command[position].equals("关闭飞行")) {
         MapScene.flightEnabled = false;
         advanceScript(0);
      } else if (command[position].equals("开启商城")) {
         MapScene.showSmsHint = true;
         advanceScript(0);
      } else if (command[position].equals("关闭商城")) {
         MapScene.showSmsHint = false;
         advanceScript(0);
      } else if (command[position].equals("储存进度")) {
         // Saves into slot 0, shows a confirmation and moves on.
         GameData.saveToSlot(0);
         GameCanvas.instance.showMessage("存储完成，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
         advanceScript(0);
      } else if (command[position].equals("显示章节")
            || command[position].equals("章节")) {
         // Enters the chapter given by the token; the script waits.
         int chapter = ResourceUtil.parseInt(command[position + 1]);
         GameCanvas.instance.menuView.enterChapter((byte) chapter);
      } else if (command[position].equals("包裹大小")
            || command[position].equals("包裹")) {
         String operator = command[position + 1];
         int amount = ResourceUtil.parseInt(command[position + 2]);
         if (!operator.equals("大于") && !operator.equals(">")) {
            if (operator.equals("小于") || operator.equals("<")) {
               // Free bag space is equipBagCapacity minus the items held.
               if (GameData.equipBagCapacity - GameData.countEquipSlots() < amount) {
                  if (conditionResult == 0) {
                     conditionResult = 1;
                  }

                  if (position + 3 < command.length) {
                     executeCommand(command, position + 3);
                  } else {
                     advanceScript(0);
                  }
                  return;
               }

               conditionResult = 2;
            }
         } else {
            if (GameData.equipBagCapacity - GameData.countEquipSlots() > amount) {
               if (conditionResult == 0) {
                  conditionResult = 1;
               }

               if (position + 3 < command.length) {
                  executeCommand(command, position + 3);
               } else {
                  advanceScript(0);
               }
               return;
            }

            conditionResult = 2;
         }

         advanceScript(0);
      } else if (command[position].equals("执行自动事件")
            || command[position].equals("自动事件")) {
         // The token is a 1-based auto event number. It is kept in GameData.pendingAutoEvent, and the
         // events file is loaded on first use.
         GameData.pendingAutoEvent = ResourceUtil.parseByte(command[position + 1]);
         if (ScriptRunner.autoEvents == null) {
            loadAutoEvents();
         }

         // The chosen event's first focus value is the scene to switch to. The running script ends
         // before the change, so later lines of this event do not run.
         short sceneId = ScriptRunner.autoEvents[GameData.pendingAutoEvent - 1].frames[0];
         inAutoEvent = true;
         endScript();
         GameCanvas.instance.menuView.changeScene(sceneId, (byte)1);
      } else if (command[position].equals("获取神器")) {
         // Every token after the command is an artifact id, parsed as a byte.
         byte[] artifactIds = new byte[command.length
               - (position + 1)];

         for(int i = 0; i < artifactIds.length; ++i) {
            artifactIds[i] = ResourceUtil.parseByte(command[i + position + 1]);
         }

         if (GameData.artifacts != null) {
            byte count = (byte) GameData.artifacts.length;

            // Every artifact whose artifactId is listed is switched; removing one also clears its
            // slot.
            for(int i = 0; i < count; ++i) {
               if (GameData.artifacts[i] != null
                     && ResourceUtil.containsByte(artifactIds, GameData.artifacts[i].artifactId)) {
                  GameData.artifacts[i].active = true;
               }
            }
         }

         advanceScript(0);
      } else if (command[position].equals("扣除神器")) {
         // Removal uses the same id list, turning matching artifacts off and resetting their slot
         // to 0.
         byte[] artifactIds = new byte[command.length
               - (position + 1)];

         for(int i = 0; i < artifactIds.length; ++i) {
            artifactIds[i] = ResourceUtil.parseByte(command[i + position + 1]);
         }

         if (GameData.artifacts != null) {
            byte count = (byte) GameData.artifacts.length;

            for(int i = 0; i < count; ++i) {
               if (GameData.artifacts[i] != null
                     && ResourceUtil.containsByte(artifactIds, GameData.artifacts[i].artifactId)) {
                  GameData.artifacts[i].active = false;
                  GameData.artifacts[i].slot = 0;
               }
            }
         }

         advanceScript(0);
      } else if (command[position].equals("有附神器")) {
         // Both tokens go to isArtifactActive; pass and fail are handled as in the other
         // conditions.
         if (GameData.isArtifactActive((short) ResourceUtil.parseInt(command[position + 1]),
               (byte) ResourceUtil.parseInt(command[position + 2]))) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 3 < command.length) {
               executeCommand(command, position + 3);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("无附神器")) {
         if (!GameData.isArtifactActive((short) ResourceUtil.parseInt(command[position + 1]),
               (byte) ResourceUtil.parseInt(command[position + 2]))) {
            if (conditionResult == 0) {
               conditionResult = 1;
            }

            if (position + 3 < command.length) {
               executeCommand(command, position + 3);
            } else {
               advanceScript(0);
            }
         } else {
            conditionResult = 2;
            advanceScript(0);
         }
      } else if (command[position].equals("改名")) {
         // The [id, name] pair in GameData.roleRenames is updated or appended. The name in
         // GameData.roleNames is replaced when the id is known, and id 1 also renames the team
         // leader.
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         String newName = command[position + 2];
         short row = 0;
         boolean found = false;
         if (GameData.roleRenames != null) {
            for(int i = 0; i < GameData.roleRenames.length; ++i) {
               if (GameData.roleRenames[i] != null && ResourceUtil.parseShort(GameData.roleRenames[i][0]) == roleId) {
                  row = (short) i;
                  found = true;
                  break;
               }
            }
         }

         if (!found) {
            GameData.roleRenames = HudRenderer.appendStringRow(GameData.roleRenames, new String[]{command[position + 1], command[position + 2]});
         } else if (GameData.roleRenames != null && GameData.roleRenames[row] != null) {
            GameData.roleRenames[row][1] = newName;
         }

         short roleIndex = GameData.findRoleIndex(roleId);
         if (roleIndex >= 0) {
            GameData.roleNames[roleIndex] = newName;
         }

         if (roleId == 1) {
            GameData.team[0].displayName = newName;
         }

         advanceScript(0);
      } else if (command[position].equals("换地图")) {
         // Loads a new map file and its pictures from /map/, releases the particles and moves on.
         String mapName = command[position + 1];
         GameCanvas.instance.menuView.mapView.loadFile("/map/" + mapName);
         GameCanvas.instance.menuView.mapView.load("/map/pictures");
         MapScene.releaseParticles();
         advanceScript(0);
      } else if (command[position].equals("播放动画") || command[position].equals("动画")) {
         // A sheet name without a slash is looked up in /skill/ with /skill/pics; a path uses the
         // pictures folder next to it. Example: 'fx/boom.av' loads its pictures from 'fx/pics'.
         String sheetPath = command[position + 1];
         int posX = ResourceUtil.parseInt(command[position + 2]);
         int posY = ResourceUtil.parseInt(command[position + 3]);
         byte mirror = position + 4 < command.length ? ResourceUtil.parseByte(command[position + 4]) : 0;
         byte playMode = position + 5 < command.length ? ResourceUtil.parseByte(command[position + 5]) : 1;
         Cloud sprite = new Cloud();
         if (mirror == 1) {
            sprite.mirrored = true;
         }

         if (sheetPath != null && sheetPath.indexOf("/") < 0) {
            sprite.loadSheet("/skill/" + sheetPath, "/skill/pics", 1);
         } else {
            String folder = sheetPath.substring(0, sheetPath.lastIndexOf('/') + 1);
            sprite.loadSheet(sheetPath, folder + "pics", 1);
         }

         sprite.setPosition(posX, posY);
         // The mode and the sprite are appended to two parallel arrays, so one index refers to one
         // animation. The script waits unless a repeat count is active.
         GameCanvas.instance.menuView.animationModes = ResourceUtil.appendByte(GameCanvas.instance.menuView.animationModes, playMode);
         GameCanvas.instance.menuView.animations = HudRenderer.appendSprite(GameCanvas.instance.menuView.animations, sprite);
         advanceScript(1);
      } else if (command[position].equals("黑屏")) {
         // Shows the text with an optional duration token; the script waits.
         GameCanvas.instance.menuView.subtitleText = command[position + 1];
         GameCanvas.instance.menuView.subtitleStartTime = System.currentTimeMillis();
         if (position + 2 < command.length) {
            GameCanvas.instance.menuView.subtitleDuration = ResourceUtil.parseInt(command[position + 2]);
         }

         GameCanvas.instance.menuView.showingSubtitle = true;
      } else if (command[position].equals("加经验")) {
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         // Experience goes only to a role that GameData knows, that is in the party and whose
         // visible2 field is set; otherwise the line is skipped.
         if (GameData.findRoleIndex(roleId) < 0) {
            advanceScript(0);
            return;
         }

         Combatant role = MapScene.findPartyRole(roleId);
         if (role != null && role.visible2) {
            short gained = ResourceUtil.parseShort(command[position + 2]);
            role.statValues[1] += gained;

            short oldLevel;
            // While experience reaches the requirement, the level rises, the requirement is
            // subtracted, and the next requirement comes from expForLevel of the new level.
            // Example: level 3 with 90 of 100, plus 30, gives level 4 with 20 left, and the loop
            // stops if 20 is below expForLevel(4).
            for(oldLevel = (short)role.statValues[0]; role.statValues[1] >= role.statValues[2]; role.statValues[2] = BattleController.expForLevel(role.statValues[0])) {
               ++role.statValues[0];
               role.statValues[1] -= role.statValues[2];
            }

            // The message reports the gain and, through levelUpText, the number of levels gained;
            // the script waits.
            String message = "<2>" + role.displayName + "</>获得经验<2>" + gained + "</>"
                  + Quest.levelUpText(role, (byte)(role.statValues[0] - oldLevel), null, 1);
            GameData.syncRoleStates(new Combatant[]{role});
            GameCanvas.instance.showMessage(message, (byte)0, 1);
         } else {
            advanceScript(0);
         }
      } else if (command[position].equals("隐藏人物") || command[position].equals("显示人物")) {
         // Hide and show take any number of role ids. Only ids GameData knows and roles present in
         // the scene are changed, then the script moves on.
         boolean show = command[position].equals("显示人物");
         byte count = (byte) (command.length - (position + 1));

         for(int i = 0; i < count; ++i) {
            short roleId = ResourceUtil.parseShort(command[i + position + 1]);
            if (GameData.findRoleIndex(roleId) >= 0) {
               Combatant role = GameCanvas.instance.menuView.findRole(roleId);
               if (role != null) {
                  if (!show) {
                     role.visible = false;
                  } else {
                     role.visible = true;
                  }
               }
            }
         }

         advanceScript(0);
      } else if (command[position].equals("经脉等级")) {
         // The node is found by NadiNode.indexOfNode, and its level is compared with '>' or '<'
         // only. Any other operator moves on without changing conditionResult.
         Combatant role = MapScene.findPartyRole(ResourceUtil.parseShort(command[position + 1]));
         if (role != null && role.visible2) {
            byte node = NadiNode.indexOfNode(role, ResourceUtil.parseByte(command[position + 2]));
            if (node >= 0) {
               String operator = command[position + 3];
               int level = ResourceUtil.parseInt(command[position + 4]);
               if (operator.equals(">")) {
                  if (role.buffs[node].level > level) {
                     if (conditionResult == 0) {
                        conditionResult = 1;
                     }

                     if (position + 5 < command.length) {
                        executeCommand(command, position + 5);
                     } else {
                        advanceScript(0);
                     }
                     return;
                  }

                  conditionResult = 2;
               } else if (operator.equals("<")) {
                  if (role.buffs[node].level < level) {
                     if (conditionResult == 0) {
                        conditionResult = 1;
                     }

                     if (position + 5 < command.length) {
                        executeCommand(command, position + 5);
                     } else {
                        advanceScript(0);
                     }
                     return;
                  }

                  conditionResult = 2;
               }

               advanceScript(0);
               return;
            }
         }

         // A missing role or node counts as a failed check.
         conditionResult = 2;
         advanceScript(0);
      } else if (command[position].equals("技能等级")) {
         // Same token layout as the nadi check, with the skill found in the role's auxChildren.
         Combatant role = MapScene.findPartyRole(ResourceUtil.parseShort(command[position + 1]));
         if (role != null && role.visible2) {
            int skillId = ResourceUtil.parseInt(command[position + 2]);
            short skillIndex = GameData.findSkillIndex(role.auxChildren, skillId);
            if (skillIndex >= 0) {
               String operator = command[position + 3];
               int level = ResourceUtil.parseInt(command[position + 4]);
               if (operator.equals(">")) {
                  if (role.auxChildren[skillIndex].level > level) {
                     if (conditionResult == 0) {
                        conditionResult = 1;
                     }

                     if (position + 5 < command.length) {
                        executeCommand(command, position + 5);
                     } else {
                        advanceScript(0);
                     }
                     return;
                  }

                  conditionResult = 2;
               } else if (operator.equals("<")) {
                  if (role.auxChildren[skillIndex].level < level) {
                     if (conditionResult == 0) {
                        conditionResult = 1;
                     }

                     if (position + 5 < command.length) {
                        executeCommand(command, position + 5);
                     } else {
                        advanceScript(0);
                     }
                     return;
                  }

                  conditionResult = 2;
               }

               advanceScript(0);
               return;
            }
         }

         // A missing role or skill counts as a failed check.
         conditionResult = 2;
         advanceScript(0);
      } else if (command[position].equals("换动作")) {
         // Changes the animation of every scene object of kind 1, behavior mode 2 and state 1
         // whose frame equals the id token. It applies the optional default direction and records
         // the change through GameData.setEventState. The scan stops at the first null slot.
         short roleId = ResourceUtil.parseShort(command[position + 1]);
         byte animation = ResourceUtil.parseByte(command[position + 2]);
         if (GameCanvas.instance.menuView.sceneLayers.objects != null) {
            for(short i = 0; GameCanvas.instance.menuView.sceneLayers.objects != null && i < GameCanvas.instance.menuView.sceneLayers.objects.length && GameCanvas.instance.menuView.sceneLayers.objects[i] != null; ++i) {
               if (GameCanvas.instance.menuView.sceneLayers.objects[i] != null && GameCanvas.instance.menuView.sceneLayers.objects[i].kind == 1 && ((Combatant) GameCanvas.instance.menuView.sceneLayers.objects[i]).behaviorMode == 2 && ((Combatant) GameCanvas.instance.menuView.sceneLayers.objects[i]).state == 1 && ((Combatant) GameCanvas.instance.menuView.sceneLayers.objects[i]).frame == roleId) {
                  ((Combatant) GameCanvas.instance.menuView.sceneLayers.objects[i]).video.setAnimation(animation);
                  if (position + 3 < command.length) {
                     ((Combatant) GameCanvas.instance.menuView.sceneLayers.objects[i]).defaultDirs = new byte[]{0, ResourceUtil.parseByte(command[position + 3])};
                  }

                  GameData.setEventState(roleId, animation);
               }
            }
         }

         advanceScript(0);
      } else {
         // Unknown commands are skipped.
         advanceScript(0);
      }
   }

   // Drops the stored choices from the current depth on.
   private void removeStringValue() {
      // Scans the pairs from the end, so start ends at the earliest pair for the current depth,
      // and everything from there on is cut. Example: ["1","a","2","b"] at depth 2 keeps
      // ["1","a"]. If the first pair matches the array becomes null; with no match it is left
      // alone.
      if (stringFlags != null) {
         short start = -1;

         for(int i = stringFlags.length - 1; i > 0; i -= 2) {
            if (ResourceUtil.parseInt(stringFlags[i - 1]) == depth) {
               start = (short)(i - 1);
            }
         }

         String[] kept;
         if (start > 0) {
            kept = new String[start];
            System.arraycopy(stringFlags, 0, kept, 0, kept.length);
            stringFlags = kept;
         } else if (start == 0) {
            stringFlags = null;
         }
      }

   }

   // Returns the choice stored for the current depth, or null.
   private String getStringValue() {
      // Returns the first value whose depth entry matches, or null when there is no choice list or
      // no match.
      String value = null;

      for(int i = 0; stringFlags != null
            && i < stringFlags.length - 1; i += 2) {
         if (ResourceUtil.parseInt(stringFlags[i]) == depth) {
            value = stringFlags[i + 1];
            break;
         }
      }

      return value;
   }

   // Drops the condition flags from the current depth on.
   private void removeCondition() {
      // Same truncation as removeStringValue, from the earliest pair for the current depth to the
      // end. Example: [1, 1, 2, 0] at depth 2 becomes [1, 1].
      if (conditionFlags != null) {
         short start = -1;

         for(int i = conditionFlags.length - 1; i > 0; i -= 2) {
            if (conditionFlags[i - 1] == depth) {
               start = (short)(i - 1);
            }
         }

         short[] kept;
         if (start > 0) {
            kept = new short[start];
            System.arraycopy(conditionFlags, 0, kept, 0, kept.length);
            conditionFlags = kept;
         } else if (start == 0) {
            conditionFlags = null;
         }
      }

   }

   // Returns false when any enclosing block up to the current depth is
   // switched off.
   private boolean isBranchOpen() {
      boolean result = true;

      for(int i = 0; conditionFlags != null
            && i < conditionFlags.length - 1; i += 2) {
         // Only pairs at or above the current depth count, and any 0 among them closes the branch.
         // Example: [1, 1, 2, 0] gives false at depth 2 and true at depth 1.
         if (conditionFlags[i] <= depth && conditionFlags[i + 1] == 0) {
            result = false;
            break;
         }
      }

      return result;
   }

   // Stops the script and releases the NPCs that were held by it.
   private void endScript() {
      // Clearing locked here lets startEvent and the touch methods start a new event.
      running = false;
      currentEvent = null;
      locked = false;
      if (GameCanvas.instance.menuView.sceneLayers != null
            && GameCanvas.instance.menuView.sceneLayers.objects != null) {
         for(int i = 0; i < GameCanvas.instance.menuView.sceneLayers.objects.length; ++i) {
            // Only scene roles in behavior mode 2 are released. A facing kept in savedFacing is
            // restored once and reset to -1.
            if (GameCanvas.instance.menuView.sceneLayers.objects[i] != null
                  && GameCanvas.instance.menuView.sceneLayers.objects[i].kind == 1
                  && ((Combatant) GameCanvas.instance.menuView.sceneLayers.objects[i]).behaviorMode == 2) {
               Combatant role = (Combatant) GameCanvas.instance.menuView.sceneLayers.objects[i];
               role.paused = false;
               if (role.savedFacing >= 0) {
                  role.setFacing(role.savedFacing);
                  role.savedFacing = -1;
               }

               // advanceTurn is called for every behavior mode 2 role, whether or not it was
               // paused.
               role.advanceTurn();
            }
         }
      }

   }

   // Runs the current event's script one line at a time, skipping block
   // comments, and ends the event after the last line.
   public final void update() {
      if (running) {
         // A timed pause blocks the whole update. Once more than pauseDuration milliseconds have
         // passed, the pause line is advanced and lines run again in this same call.
         if (pausing) {
            if (System.currentTimeMillis() - pauseStart <= pauseDuration) {
               return;
            }

            pausing = false;
            advanceScript(0);
         }

         // Chains lines within one call: a command that advances moves scriptPos to i + 1, which
         // the next iteration runs, so all lines up to the next waiting command run in the same
         // frame. lastPos keeps a waiting line from running again on later frames.
         for(int i = 0; currentEvent != null && currentEvent.entries != null
               && i < currentEvent.entries.length; ++i) {
            if (i == scriptPos && scriptPos > lastPos) {
               lastPos = scriptPos;
               // Every line reached counts the repeat total down, comment lines included.
               if (repeatTotal > 0) {
                  --repeatTotal;
               }

               if (!inBlockComment) {
                  // Block comment lines call no command, so the pointer is moved here instead.
                  if (!currentEvent.entries[i][0].startsWith("/*")) {
                     executeCommand(currentEvent.entries[i], 0);
                     continue;
                  }

                  inBlockComment = true;
               } else if (currentEvent.entries[i][0].startsWith("*/")) {
                  inBlockComment = false;
               }

               ++scriptPos;
            }
         }

         // Past the last line: a one-shot event (visible false) with an id above 0 is marked as
         // happened, and the runner is unlocked.
         if (currentEvent != null && currentEvent.entries != null && scriptPos > currentEvent.entries.length - 1) {
            if (currentEvent != null && !currentEvent.visible && currentEvent.id > 0) {
               GameData.addUnlockedId(currentEvent.id);
            }

            endScript();
         }

      }
   }

   // Starts an auto event by its 1-based number if it is enabled and has not
   // happened yet.
   public final void playEvent(byte number) {
      // number is 1-based, so 1 selects autoEvents[0]. The event must be enabled (flagged) and its
      // id must not have happened yet.
      if (!locked && autoEvents != null && number - 1 < autoEvents.length
            && autoEvents[number - 1] != null && autoEvents[number - 1].flagged
            && !ResourceUtil.containsInt(GameData.unlockedIds, autoEvents[number - 1].id)) {
         startEvent(autoEvents[number - 1]);
      }

   }

   // Builds the exit zones of a scene; each one changes to its linked scene.
   public final void loadSceneEvents(int sceneCode) {
      // Cleared first, so a scene without exits leaves null.
      sceneEvents = null;
      GameData.loadSceneData();
      if (GameData.connections != null) {
         short sceneIndex = GameData.findSceneIndex(sceneCode);
         if (sceneIndex >= 0) {
            // The scene's exit areas and the connection rows starting at this scene are paired by
            // position: the i-th area with the i-th row, up to the shorter list.
            short[][] entrances = GameData.sceneExitAreas[sceneIndex];
            MapScene.currentArrivals = GameData.sceneArrivals[sceneIndex];
            short[][] exits = null;

            for(int i = 0; i < GameData.connections.length; ++i) {
               if (GameData.connections[i][0] == sceneCode) {
                  exits = ResourceUtil.appendShortRow(exits, GameData.connections[i]);
               }
            }

            Vector events = new Vector();

            for(int i = 0; entrances != null && exits != null
                  && i < entrances.length && i < exits.length; ++i) {
               if (exits[i] != null) {
                  // A connection row holds the linked scene code at index 2 and the 1-based exit
                  // index in that scene at index 3.
                  short linkedSceneCode = exits[i][2];
                  short linkedExitIndex = exits[i][3];
                  short linkedIndex = GameData.findSceneIndex(linkedSceneCode);
                  if (linkedIndex >= 0) {
                     short[][] linkedArrivals = GameData.sceneArrivals[linkedIndex];
                     short nameIndex = GameData.findSceneCodeIndex(linkedSceneCode);
                     String sceneName;
                     if (nameIndex >= 0) {
                        sceneName = GameData.sceneNames[nameIndex];
                     } else {
                        sceneName = null;
                     }

                     // Exit zones have id 0, trigger on contact (locked), are repeatable (visible)
                     // and always enabled. Their one-line script is the change-scene command with
                     // the linked scene and exit.
                     EntryData entry = new EntryData();
                     entry.id = 0;
                     if (sceneName != null) {
                        entry.label = sceneName;
                     }

                     entry.xs = entrances[i];
                     entry.locked = true;
                     entry.visible = true;
                     entry.flagged = true;
                     // The linked scene's exit data is copied to GameData.pendingArrival when the exit
                     // is touched.
                     entry.ys = linkedArrivals[linkedExitIndex - 1];
                     entry.entries = new String[][]{
                           {"换场景", String.valueOf(linkedSceneCode),
                                 String.valueOf(linkedExitIndex)}};
                     events.addElement(entry);
                  }
               }
            }

            if (events.size() > 0) {
               sceneEvents = new EntryData[events.size()];
               events.copyInto(sceneEvents);
            }
         }
      }

   }

   // Draws a marker and label for every type 1 area event, blinking between
   // red and blue.
   public final void render(Graphics ctx) {
      // The colour is picked before the counter moves. The tick runs from 0 to 10 and flips the
      // phase on the call after reaching 10, so each colour is used for 11 calls.
      if (blinkPhase == 0) {
         ctx.setColor(16711680);
      } else {
         ctx.setColor(255);
      }

      if (blinkTick < 10) {
         ++blinkTick;
      } else {
         blinkTick = 0;
         ++blinkPhase;
         if (blinkPhase >= 2) {
            blinkPhase = 0;
         }
      }

      for(int i = 0; areaEvents != null
            && i < areaEvents.length; ++i) {
         // Only kind 1 events get a marker: a 4 by 4 square centred on the zone. Example: xs =
         // {100, 40, 30, 20} gives the centre (115, 50) and a square starting at (113, 48).
         if (areaEvents[i] != null && areaEvents[i].kind == 1) {
            int centerX = areaEvents[i].xs[0]
                  + areaEvents[i].xs[2] / 2;
            int centerY = areaEvents[i].xs[1]
                  + areaEvents[i].xs[3] / 2;
            ctx.fillRect(centerX - 2, centerY - 2, 4, 4);
            ctx.drawString(areaEvents[i].label, centerX, centerY, 33);
         }
      }

   }

   // Resets all scripting state, stops the party and starts running the given
   // event.
   public final void startEvent(EntryData evt) {
      // Ignored while another event holds the lock.
      if (!locked) {
         locked = true;
         currentEvent = evt;
         scriptPos = 0;
         lastPos = -1;
         battleResult = 0;
         depth = 0;
         stringFlags = null;
         conditionFlags = null;
         // The party stops: path walking ends, and a flying leader lands in place; otherwise every
         // member is reset to frame 0.
         MapScene.pathWalking = false;
         if (MapScene.flying) {
            GameData.team[0].land(GameData.team[0].posX, GameData.team[0].posY,
                  GameData.team[0].facing);
         } else {
            for(int i = 0; i < GameData.team.length; ++i) {
               GameData.team[i].setFrame(0);
            }
         }

         // branchOk starts true so the top level runs, and the condition and repeat counters start
         // cleared.
         branchOk = true;
         conditionResult = 0;
         repeatTotal = 0;
         repeatLeft = 0;
         running = true;
      }

   }

   // Stores the choice for the current depth, overwriting an existing entry or
   // appending a new one.
   public final void setStringValue(String value) {
      if (stringFlags != null) {
         for(int i = 0; i < stringFlags.length; i += 2) {
            // Keys are the depth as text, so the match compares strings with
            // String.valueOf(depth).
            if (stringFlags[i].equals(String.valueOf(depth))) {
               stringFlags[i + 1] = value;
               return;
            }
         }

         String[] grown = new String[stringFlags.length + 2];
         System.arraycopy(stringFlags, 0, grown, 0, stringFlags.length);
         stringFlags = grown;
         stringFlags[stringFlags.length - 2] = String.valueOf(depth);
         stringFlags[stringFlags.length - 1] = value;
      } else {
         stringFlags = new String[2];
         stringFlags[0] = String.valueOf(depth);
         stringFlags[1] = value;
      }

   }

   // Reads the area events from a file, keeping those whose phase matches and
   // whose required events have happened.
   public final void loadAreaEvents(String scriptFilePath, int sceneCode) {
      areaEvents = null;
      String text = ResourceUtil.loadTextAuto(scriptFilePath);
      if (text != null) {
         Vector events = new Vector();
         // Blocks numbered from 1 up to eventAmount are read; a missing block is skipped.
         int amount = ResourceUtil.getShortValue(text, "eventAmount");

         for(int i = 0; i < amount; ++i) {
            String eventData = ResourceUtil.substringBetween(text, "event" + (i + 1) + ":", "event" + (i + 1) + "End");
            if (eventData != null) {
               short eventId = ResourceUtil.getShortValue(eventData, "id");
               byte eventType = ResourceUtil.getByteValue(eventData, "type");
               short[] phases = ResourceUtil.parseShortArray(eventData, "phase");
               int[] preEventIds = ResourceUtil.parseIntArray(eventData, "preEvent");
               boolean available = true;
               // A phase list of just [0] means no restriction; otherwise the list must contain
               // sceneCode.
               if (phases != null && phases.length == 1 && phases[0] == 0) {
                  phases = null;
               }

               if (phases != null && !ResourceUtil.containsShort(phases, sceneCode)) {
                  available = false;
               }

               // A preEvent list of just [0] means none; otherwise every listed id must already be
               // in GameData.unlockedIds.
               if (preEventIds != null && preEventIds.length == 1
                     && preEventIds[0] == 0) {
                  preEventIds = null;
               }

               if (available && preEventIds != null) {
                  for(int idx = 0; idx < preEventIds.length; ++idx) {
                     if (!ResourceUtil.containsInt(GameData.unlockedIds, preEventIds[idx])) {
                        available = false;
                        break;
                     }
                  }
               }

               if (available) {
                  String eventName = ResourceUtil.getValueByKey(eventData, "name");
                  short[] zoneRect = ResourceUtil.parseShortArray(eventData, "area");
                  boolean activateOnContact = ResourceUtil.isKeyNonZero(eventData, "auto");
                  boolean repeatable = ResourceUtil.isKeyNonZero(eventData, "loop");
                  boolean enabled = ResourceUtil.isKeyNonZero(eventData, "enable");
                  String[][] script = null;
                  // Types 2 to 4 read their script as a tab-separated table and other types as
                  // rows. Those types are also forced to manual and repeatable, and
                  // findTriggeredEvent reports them as skill events.
                  if (eventType >= 2 && eventType <= 4) {
                     script = ResourceUtil.readStringTable(eventData, "script:", "scriptEnd",
                           (String) null, "\t");
                  } else {
                     script = ResourceUtil.readStringRows(eventData, "script:", "scriptEnd", (String) null);
                  }

                  if (eventType >= 2 && eventType <= 4) {
                     activateOnContact = false;
                     repeatable = true;
                  }

                  // An event without an area is dropped. The fields map as locked = auto, visible
                  // = loop and flagged = enable.
                  if (zoneRect != null && (phases == null
                        || phases != null && ResourceUtil.containsShort(phases, sceneCode))) {
                     EntryData entry = new EntryData();
                     entry.id = eventId;
                     entry.kind = eventType;
                     entry.label = eventName;
                     entry.xs = zoneRect;
                     entry.locked = activateOnContact;
                     entry.visible = repeatable;
                     entry.flagged = enabled;
                     entry.entries = script;
                     events.addElement(entry);
                  }
               }
            }
         }

         if (events.size() > 0) {
            areaEvents = new EntryData[events.size()];
            events.copyInto(areaEvents);
         }
      }

   }

   // Starts the auto-triggered area event the player has just stepped into.
   public final void checkAreaTouch(short[] playerRect) {
      // Skips the check while locked, without a rectangle, or without a leader.
      if (!locked && playerRect != null && GameData.team[0] != null) {
         matchedEvent = findEvent(playerRect, areaEvents);
         if (matchedEvent != null) {
            // A match starts only when it differs from activeEvent, so standing in one zone
            // triggers it once. Leaving all zones clears activeEvent, and stepping back in
            // triggers the event again if it is still eligible.
            if (activeEvent == null) {
               activeEvent = matchedEvent;
               if (activeEvent.locked && activeEvent.flagged) {
                  tryStartEvent(activeEvent);
               }
            } else if (activeEvent != matchedEvent) {
               activeEvent = null;
               activeEvent = matchedEvent;
               if (activeEvent.locked && activeEvent.flagged) {
                  tryStartEvent(activeEvent);
               }
            }
         } else {
            activeEvent = null;
         }
      }

   }

   // Moves the script pointer according to the mode (0: next line, 1: only
   // while repeating, 2 and up: after the repeat count runs out) and applies
   // the last condition result to the branch flag.
   public final void advanceScript(int steps) {
      // Mode 0 is the normal step and also counts repeatLeft down.
      if (steps == 0) {
         ++scriptPos;
         if (repeatLeft > 0) {
            --repeatLeft;
         }
      } else if (steps == 1) {
         if (repeatTotal > 0) {
            ++scriptPos;
         }
      } else if (steps >= 2) {
         if (repeatLeft > 0) {
            --repeatLeft;
         }

         if (repeatLeft == 0) {
            ++scriptPos;
         }
      }

      // Every call turns the line's condition result into branchOk and clears it, so a line with
      // no condition leaves branchOk as it was.
      if (conditionResult == 1) {
         branchOk = true;
      } else if (conditionResult == 2) {
         branchOk = false;
      }

      conditionResult = 0;
   }

   // Outlines every area event (red once it has happened, white otherwise) and
   // every scene exit (green), each with its name.
   public final void drawEventLabels(Graphics g) {
      for(int i = 0; areaEvents != null && i < areaEvents.length; ++i) {
         // Each area zone is outlined and labelled at its top-left, with a colour that depends on
         // whether its id is in GameData.unlockedIds.
         if (ResourceUtil.containsInt(GameData.unlockedIds, areaEvents[i].id)) {
            g.setColor(15597568);
         } else {
            g.setColor(16777215);
         }

         g.drawRect(areaEvents[i].xs[0], areaEvents[i].xs[1],
               areaEvents[i].xs[2], areaEvents[i].xs[3]);
         // Concatenating with "" turns a missing label into the text null instead of passing null
         // to drawString.
         g.drawString("" + areaEvents[i].label, areaEvents[i].xs[0],
               areaEvents[i].xs[1], 20);
      }

      g.setColor(65280);

      for(int i = 0; sceneEvents != null
            && i < sceneEvents.length; ++i) {
         g.drawRect(sceneEvents[i].xs[0], sceneEvents[i].xs[1],
               sceneEvents[i].xs[2], sceneEvents[i].xs[3]);
         g.drawString("" + sceneEvents[i].label, sceneEvents[i].xs[0],
               sceneEvents[i].xs[1], 20);
      }

   }

   // Finds the manually triggered area event under the player; events of a
   // type above 1 are tracked separately from ordinary ones.
   public final void findTriggeredEvent(short[] playerRect) {
      if (!locked && playerRect != null) {
         boolean skillFound = false;
         boolean pendingFound = false;

         // Only manual events (locked false) that are enabled, have a script and overlap the
         // player are considered.
         for(int i = 0; areaEvents != null && i < areaEvents.length; ++i) {
            if (ResourceUtil.rectsIntersect(areaEvents[i].xs[0], areaEvents[i].xs[1],
                  areaEvents[i].xs[2], areaEvents[i].xs[3], playerRect[0],
                  playerRect[1], playerRect[2], playerRect[3])
                  && areaEvents[i].flagged && areaEvents[i].entries != null
                  && !areaEvents[i].locked) {
               // Kinds above 1 are reported as skill events whether or not their id has happened.
               // Other kinds count only while not happened; a happened one lets the search
               // continue to the next event.
               if (areaEvents[i].kind > 1) {
                  hasSkillEvent = true;
                  skillEvent = areaEvents[i];
                  skillFound = true;
                  pendingFound = false;
                  break;
               }

               if (!GameData.isUnlocked(areaEvents[i].id)) {
                  hasPendingEvent = true;
                  pendingEvent = areaEvents[i];
                  skillFound = false;
                  pendingFound = true;
                  break;
               }
            }
         }

         // Flags left from an earlier call are cleared when nothing is found, so at most one of
         // the two flags is set afterwards.
         if (!pendingFound) {
            hasPendingEvent = false;
            pendingEvent = null;
         }

         if (!skillFound) {
            hasSkillEvent = false;
            skillEvent = null;
         }

      }
   }

   // Runs the scene exit under the player, if any.
   public final void checkSceneTouch(short[] playerRect) {
      if (!locked && GameData.team[0] != null) {
         // touchEvent is replaced on every unlocked call. It becomes null when the player is
         // outside all exits or the rectangle is null.
         touchEvent = findEvent(playerRect, sceneEvents);
         if (touchEvent != null && touchEvent.locked) {
            GameData.pendingArrival = touchEvent.ys;
            if (touchEvent.flagged) {
               tryStartEvent(touchEvent);
            }
         }
      }

   }
}
