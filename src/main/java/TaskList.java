/*
 * Runs the quest system: each row of the static tasks table is one quest, with column 0 its state
 * and column 25 a notice flag, and taskTexts gives its name, description and reward. A quest goes
 * from state 1 (available) to 2 (accepted) when checkTriggers finds the player beside its giver,
 * to 3 when onKill reaches its target count (or at once for type 0), and to 4 when
 * updateTaskStates finds the player beside its turn-in character. Column 25 steps 1, 2, 3, 4 as
 * notices show and rewards are paid on screen 7. setState, acceptTask and checkTriggers do nothing
 * while their GameCanvas checksum check returns true.
 */
import java.util.Vector;

public class TaskList {

    byte initialFlags[]={0,-1,-1,0,-1,-1,0,-1,0};


    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    public static final byte ACTION_14 = 14;
    public static final byte ACTION_15 = 15;
    public static final byte ACTION_16 = 16;
    public static final byte ACTION_17 = 17;
    public static final byte ACTION_18 = 18;
    public static final byte ACTION_19 = 19;
    public static final byte ACTION_20 = 20;
    public static final byte ACTION_21 = 21;
    public static final byte ACTION_22 = 22;
    public static final byte ACTION_23 = 23;
    public static final byte ACTION_24 = 24;
    public static final byte ACTION_25 = 25;


    /**
     * Columns used by the code: 1 quest type, 2 and 3 the stage and charPositions row of the
     * giver, 4 the chapter started on accept, 8, 9 and 10 the turn-in character, stage and
     * chapter, 11 and 12 the target and current count, 16 and 17 the enemy id and stage counted by
     * onKill, 18 to 21 the reward, 23 the follow-up quest (0 for none). Row 3, for example, asks
     * for 5 kills of enemy 1 on stage 1 and pays 200 experience.
     */
    static short[][] tasks={
        {0,1,0,4,6,0,0,0,4,0,7,1,0,0,0,0,1,0,0,0,31,3,0,1,0,0},
        {0,0,0,4,12,0,0,0,3,3,13,0,0,0,0,0,0,0,100,0,0,0,0,0,1,0},
        {0,2,3,3,14,0,0,0,3,3,21,1,0,60,0,0,6,6,0,0,1,3,0,0,2,0},
        {1,1,0,2,22,0,0,0,2,0,23,5,0,0,0,0,1,1,200,0,0,0,0,0,3,0},
        {0,4,3,3,27,0,0,0,3,3,32,0,0,0,0,0,0,8,0,0,35,3,0,0,4,0},
        {0,4,3,3,32,0,0,0,3,14,40,0,0,0,0,0,0,11,0,0,10,3,0,0,5,0},
        {1,4,14,7,43,0,0,0,7,14,48,0,0,0,0,0,0,13,0,0,25,3,0,7,6,0},
        {0,4,14,10,49,0,0,0,10,14,61,0,0,0,0,0,0,16,0,0,40,3,0,0,7,0},
        {1,1,14,3,59,0,0,0,3,14,60,5,0,0,0,0,5,11,0,0,55,3,0,0,8,0},
    };

  /**
   * Row i holds the name, description and reward text of quest i in tasks; buildDescription reads
   * all three.
   */
  public static final String[][] taskTexts={
      {
          "消灭一个青铜战士",
          "最近村子里经常有青铜怪来捣乱，纱织小姐请求你打倒一名青铜怪。",
          "精锐青铜手套"
      },
      {
          "会见塔罗斯",
          "塔罗斯就住在东边的胡克村，会见塔罗斯，他会告诉你怎样成为一名真正圣斗士。",
          "经验100"
      },
      {
          "圣衣之证",
          "圣衣之证在圣域一个,名叫不死鸟,希罗多德的手中，那里敌人凶险，一定要小心。",
          "精锐青铜盔甲"
      },
      {"新手修练",
          "魔怪越来越猖狂，已经蔓延到了维村附近，得给他们点颜色看看。消灭五个青铜怪，回到海妮娅·颂歌身边。",
          "200经验"
      },
      {"调查魔幻森林",
          "最近有几名,被逐出圣域的白银圣斗士。在魔幻森林危害到圣域的安全，现在就派你去调查一下。",
          "安刺白银手套"
      },
      {"前往雅典神殿",
          "哈帝斯必然先对女神雅典娜下手。阿瑞斯！你赶快去雅典神殿将这些事情告诉女神。",
          "镜芒黄金头盔"
      },
      {"取回女神的圣衣",
          "取回女神的圣衣，女神的圣衣就在魔宫蔷薇最底的叛逃黄金圣斗士手里，将它取回来！",
          "镜芒黄金盔甲"
      },
      {"进军冥界",
          "下面我们将并肩做战，进军冥界！",
          "镜芒黄金手套"
      },
      {"清除叛徒",
          "雅典神殿的叛逃黄金圣斗士,背叛了女神,帮我消灭他。",
          "镜芒黄金靴子"
      },
  };

    /**
     * Per-quest phase: set to 0 on accept, 2 when onKill reaches the target, 1 after turn-in.
     */
    byte[] taskPhase={-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    Vector pendingTasks=new Vector();
	byte[] counters=new byte[20];
    public static final byte TASK_COUNT=47;
    public static final byte PHASE_0=0;
    public static final byte PHASE_1=1;
    public static final byte PHASE_2=2;
    public static final byte PHASE_3=3;
    public static final byte PHASE_4=4;

    public static final byte STEP_0=0;
    public static final byte STEP_1=1;
    public static final byte STEP_2=2;
    public static final byte STEP_3=3;
    public static final byte STEP_4=4;

    public static byte currentTaskIndex;
    public static short[][] taskRecords=new short[5][47];
    public static byte currentPage;

    public void initTable(int col0, int col1, int col2, int col3, int col4, int col5, int col6, int col7, int col8, int col9, int col10, int col11, int col12, int col13, int col14, int col15, int col16, int col17, int col18, int col19, int col20, int col21, int col22, int col23, int col24, int col25){
        initTable(1,1,0,4,6,0,0,0,4,0,7,2,0,0,0,0,1,0,0,0,0,0,0,1,0,0);
    }

    /**
     * Rebuilds pendingTasks from scratch with the index of every quest in state 2 or 3, boxed as
     * Integer.
     */
    public void collectPending(){
        pendingTasks = new Vector();
        for (int i=0;i<tasks.length;i++){
            if(tasks[i][0]==2||tasks[i][0]==3) pendingTasks.addElement(new Integer(i));
        }
    }

    /**
     * Static, so each new TaskList replaces the GameCanvas seen by every instance and by the
     * static helpers.
     */
    public static GameCanvas game;
    public TaskList(GameCanvas game){
        this.game = game;
    }

    /**
     * taskId is a row of game.charPositions, which callers take from column 3 or 8; the character
     * counts as near when a 30 by 40 box at its position overlaps the player's bounds.
     */
    public boolean isPlayerNear(int taskId){
        short tx=game.charPositions[taskId][0], ty=game.charPositions[taskId][1];
        if(SpriteDraw.rectsOverlap(tx, ty, 30, 40, game.player.originX, game.player.originY, game.player.width, game.player.height)){
            return true;
        }
        return false;
    }

    /**
     * Same steps as acceptTask but without the checksum check and without starting the chapter in
     * column 4.
     */
    public void startTask(int taskId){
        setState(taskId,(short)2);//状态变成2-> 2的意思是开始
        if(tasks[taskId][1]==0) setState(taskId,(short)3);//如果接取条件为0-》直接完成
        taskPhase[taskId]=0;
        // Flag 1 makes checkTriggers show the accept notice once screen 7 is current.
        tasks[taskId][25]=1;
    }

    public void acceptTask(int taskId){//接任务
        if(GameCanvas.checkChecksum2()) return;
        setState(taskId,(short)2);
        if(tasks[taskId][1]==0) setState(taskId,(short)3);
        game.startChapter(tasks[taskId][4]);
        taskPhase[taskId]=0;
        tasks[taskId][25]=1;
    }

    public void checkTriggers(){
        if(GameCanvas.checkChecksum0()) return;
        for(int i=0;i<tasks.length;i++){
            // On screen 7 a flag of 1 raises the notice effect with the quest index and code 3,
            // then becomes 2 so the notice shows only once.
            if (tasks[i][25] == 1 && GameScreen.currentScreen == 7){
                game.addEffect(0,0,(byte)13,0,i,3);tasks[i][25]=2;
            }
            // On screen 10 an available quest whose giver stage matches, with the player near the
            // giver, is accepted with the same steps as acceptTask.
            if(tasks[i][0]==1&&GameScreen.currentScreen==10&&game.stage==tasks[i][2]&&isPlayerNear(tasks[i][3])){
                setState(i,(short)2);
                if(tasks[i][1]==0) setState(i,(short)3);
                game.startChapter(tasks[i][4]);
                taskPhase[i]=0;
                tasks[i][25]=1;
                // Accepting quest 4 also sets entry 5 of the resources unlock table.
                if(i==4) GameCanvas.resources.unlocked[5]=1;
            }
        }
    }

    /**
     * Two halves per quest: paying out quests flagged 3 while screen 7 is current, then turning in
     * quests that are in state 3.
     */
    public void updateTaskStates(){
        for(int i=0;i<tasks.length;i++){
            if(tasks[i][25]==3&&GameScreen.currentScreen==7){
                // Column 23 names the follow-up, which is written straight to state 1 so
                // checkTriggers can offer it; quest 0 unlocks quest 1 this way.
                if(tasks[i][23]!=0){
                    byte nextTaskId=(byte)tasks[i][23];
                    tasks[nextTaskId][0]=1;
                }
                // Flag 4 is set before giveReward, so a quest is not paid twice when this runs
                // again on screen 7.
                tasks[i][25]=4;
                giveReward(i);
                // Fixed chain: finishing quest 0 starts quest 1, quest 1 starts quest 2, quest 2
                // offers quest 4 and switches to screen 15 then 1, quest 4 starts quest 5 and sets
                // unlock entry 6.
                if(i==0&&tasks[0][25]==4){
                    setState(1,(short)2);
                    if (tasks[1][1]==0) setState(1,(short)3);
                    game.startChapter(tasks[1][4]);
                    taskPhase[1]=0;
                    tasks[1][25]=1;
                }
                if(i==1&&tasks[1][25]==4){
                    setState(2,(short)2);
                    game.startChapter(tasks[2][4]);
                    taskPhase[2]=0;
                    tasks[2][25]=1;
                }
                if (i==2&&tasks[2][25]==4){
                    setState(4,(short)1);
                    game.resources.setScreen((byte)15);
                    game.resources.setScreen((byte)1);
                }
                if (i==4&&tasks[4][25]==4) {
                    setState(5,(short)2);taskPhase[5]=0;tasks[5][25]=1; GameCanvas.resources.unlocked[6]=1;
                }
            }
            // A state-3 quest is turned in when the player is near its column-8 character on its
            // column-9 stage of screen 10: state 4, chapter from column 10, done effect, flag 3
            // and phase 1. Types 1 and 2 also need the count at its target; types outside 0 to 4
            // never complete here.
            if (tasks[i][0]==3) {
                switch(tasks[i][1]){
                case 0:
                    if(GameScreen.currentScreen==10&&game.stage==tasks[i][9]&&(isPlayerNear(tasks[i][8]))){
                        setState(i,(short)4);
                        game.startChapter(tasks[i][10]);
                        game.addEffect(0,0,(byte)13,0,0,4);
                        tasks[i][25]=3;
                        taskPhase[i]=1;
                    }
                    break;
                case 1:
                    if(tasks[i][12] >= tasks[i][11])
                        if(GameScreen.currentScreen==10&&game.stage==tasks[i][9]&&(isPlayerNear(tasks[i][8]))){
                            setState(i,(short)4);
                            game.startChapter(tasks[i][10]);
                            game.addEffect(0,0,(byte)13,0,0,4);
                            tasks[i][25]=3;
                            taskPhase[i]=1;
                        }
                    break;
                case 2:
                    if(tasks[i][12]>=tasks[i][11])
                        if(GameScreen.currentScreen==10&&game.stage==tasks[i][9]&&(isPlayerNear(tasks[i][8]))){
                            setState(i,(short)4);
                            game.startChapter(tasks[i][10]);
                            game.addEffect(0,0,(byte)13,0,0,4);
                            tasks[i][25]=3;
                            taskPhase[i]=1;
                        }
                    break;
                case 3:
                    if(GameScreen.currentScreen==10&&game.stage==tasks[i][9]&&(isPlayerNear(tasks[i][8]))){
                        setState(i,(short)4);
                        game.startChapter(tasks[i][10]);
                        game.addEffect(0,0,(byte)13,0,0,4);
                        tasks[i][25]=3;
                        taskPhase[i]=1;
                    }
                    break;
                case 4:
                    if(GameScreen.currentScreen==10&&game.stage==tasks[i][9]&&(isPlayerNear(tasks[i][8]))){
                        setState(i,(short)4);
                        game.startChapter(tasks[i][10]);
                        game.addEffect(0,0,(byte)13,0,0,4);
                        tasks[i][25]=3;
                        taskPhase[i]=1;
                    }
                    break;
                }
            }
        }
    }

    public void giveReward(int taskId){
        // Only one reward is paid, checked in order: column 18 (added to experience), then 19, then the
        // item in columns 20 and 21.
        if(tasks[taskId][18]!=0){
            // Experience rises by column 18 before advance runs, and the amount is shown with
            // effect code 5; row 3 adds 200.
            game.player.experience+=tasks[taskId][18];
            game.player.advance(game.player);
            game.addEffect(0,0,(byte)13,0,tasks[taskId][18],5);
        }
        else if(tasks[taskId][19]!=0){
            game.addEffect(0,0,(byte)13,0,tasks[taskId][19],6);
        }
        else if(tasks[taskId][20]!=0){
            // Columns 20 and 21 are narrowed to byte for addItemByKind; row 0 passes 31 and 3.
            game.resources.addItemByKind((byte)tasks[taskId][20],(byte)tasks[taskId][21]);
        }
    }

    /**
     * Only accepted quests (state 2) of type 1 or 2 count; a kill counts when the stage matches
     * column 17 and enemyId matches column 16, and the count stops at the target in column 11.
     */
    public void onKill(int enemyId){//击杀敌人时更新任务计数
        for(int i=0;i<tasks.length;i++){
            if (tasks[i][0]==2)
                switch(tasks[i][1]){
                case 1:
                    if(tasks[i][12]<tasks[i][11]&&game.stage==tasks[i][17]&&tasks[i][16]==enemyId) tasks[i][12]++;
                    // Checked after every kill, even one that did not count. With row 0 (target 1,
                    // enemy 1, stage 0), one kill of enemy 1 on stage 0 gives 1/1, the done effect
                    // and state 3.
                    if(tasks[i][12]>=tasks[i][11]){
                        game.addEffect(0,0,(byte)13,0,0,4);setState(i,(short)3);
                        taskPhase[i]=2;
                    }
                    break;
                case 2:
                    if(tasks[i][12]<tasks[i][11]&&game.stage==tasks[i][17]&&tasks[i][16]==enemyId) tasks[i][12]++;
                    if(tasks[i][12]>=tasks[i][11]){
                        game.addEffect(0,0,(byte)13,0,0,4);setState(i,(short)3);
                        taskPhase[i]=2;
                    }
                    break;
                case 4:
                    if(game.stage==tasks[i][17]){
                    }
                    break;
                default:break;
                }
        }
    }

    /**
     * Every state change made through here is dropped while checkChecksum0 returns true.
     */
    public void setState(int taskId, short newState){
        if(GameCanvas.checkChecksum0()) return;
        tasks[taskId][0]=newState;
    }

    public void resetTaskPhase(int taskId){
        taskPhase[taskId]=0;
    }

    /**
     * Builds the task detail lines: a heading, then name, description and reward each cut into
     * chunks of charsPerLine characters, then the progress line. A 33-character text with charsPerLine
     * 10 gives lines of 10, 10, 10 and 3. charsPerLine must be positive, or the loops never end.
     */
    public static Vector buildDescription(int taskId, int charsPerLine){
        Vector v=new Vector();
        String name=taskTexts[taskId][0];
        String desc=taskTexts[taskId][1];
        String reward=taskTexts[taskId][2];
        v.addElement("任务名称");
        while(!name.equals("")){
            if(name.length()>charsPerLine){
                v.addElement(name.substring(0,charsPerLine));
                name=name.substring(charsPerLine);
            }
            else{
                v.addElement(name);
                name="";
            }
        }
        v.addElement("任务描述");
        while(!desc.equals("")){
            if(desc.length()>charsPerLine){
                v.addElement(desc.substring(0,charsPerLine));
                desc=desc.substring(charsPerLine);
            }
            else{
                v.addElement(desc);
                desc="";
            }
        }
        v.addElement("任务奖励");
        while(!reward.equals("")){
            if(reward.length()>charsPerLine){
                v.addElement(reward.substring(0,charsPerLine));
                reward=reward.substring(charsPerLine);
            }
            else{
                v.addElement(reward);
                reward="";
            }
        }
        v.addElement("任务完成情况");
        String progress;
        // Progress depends on type: types 1 and 2 show current/target from columns 12 and 11 (row
        // 3 after two kills gives 2/5), type 4 shows done only in state 3, anything else shows not
        // done.
        if(tasks[taskId][1]==1) progress="已消灭: "+tasks[taskId][12]+"/"+tasks[taskId][11];
        else if(tasks[taskId][1]==2) progress="已获得: "+tasks[taskId][12]+"/"+tasks[taskId][11];
        else if(tasks[taskId][1]==4&&tasks[taskId][0]==3) progress="已完成 ";
        else progress="未完成";
        v.addElement(progress);
        return v;
    }
}
