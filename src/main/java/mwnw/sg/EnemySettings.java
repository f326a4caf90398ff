package mwnw.sg;

/**
 * Fixed figures of one enemy type, set by type in the constructor. Animation rows and frames
 * index the sprite sheets that EnemyMgr.LoadMonsterType loads, one row each: snake 10 frames,
 * apophis 12, tarantula 6.
 */
class EnemySettings {
    short defaultHealth = 10;

    /** deltaMs is divided by this to get the pixels moved per update */
    byte speedDivider = 20;

    int points = 0;

    /** melee damage against the player, whose health starts at SGPlayer.MAX_HEALTH */
    byte damage = 5;

    short enemyAttackDistancePixelsMod = 0;

    short enemyAttackTooClosePixelsMod = 0;

    short shootSpeedMs = 800;

    short painStunMs = 300;

    short deathAnimMs = 250;

    byte aiType = EnemyMgr.AI_TYPE_NORMAL;

    // animations: rows (Anim) and first frames in the sheet
    byte walkLeftAnim = 0, walkRightAnim = 0;

    byte walkLeftStartFrame = 0, walkRightStartFrame = 0;

    byte framesInDirAnim = 1;

    byte leftShootAnim = 0, rightShootAnim = 0;

    byte leftShootAnimStartFrame = 0, rightShootAnimStartFrame = 0;

    byte shootAnimFrames = 1;

    byte painLeftAnim = 0, painRightAnim = 0;

    byte painLeftStartFrame = 0, painRightStartFrame = 0;

    byte painFrames = EnemyMgr.ANIM_NOT_USED;

    byte leftDeathAnim = 0, rightDeathAnim = 0;

    byte dieLeftStartFrame = 0, dieRightStartFrame = 0;

    byte deathFrames = 1;

    public EnemySettings(byte type) {
        switch (type) {
            case EnemyMgr.ENEMY_SNAKEMAN:
            case EnemyMgr.ENEMY_PEON:
                // snake sheet: walk right 0-1, walk left 2-3, shoot right 4-5, shoot left 6-7,
                // death 8-9
                SetFrames((byte) 0, (byte) 2, (byte) 2, (byte) 4, (byte) 6, (byte) 2, (byte) 8, (byte) 8, (byte) 2);
                enemyAttackDistancePixelsMod = 90;
                enemyAttackTooClosePixelsMod = 25;
                if (type == EnemyMgr.ENEMY_SNAKEMAN) {
                    defaultHealth = 10;
                    points = 100;
                    aiType = EnemyMgr.AI_TYPE_MOVE_AROUND_SOMETIMES;
                }
                else {
                    defaultHealth = 5;
                    speedDivider = 16;
                    points = 50;
                    damage = 4;
                    shootSpeedMs = 1200;
                }
                break;

            case EnemyMgr.ENEMY_APOPHIS:
            case EnemyMgr.ENEMY_ATEN:
                // apophis sheet: walk right 0-1, walk left 2-3, shoot right 4-5, shoot left 6-7,
                // pain right 8, pain left 9, death 10-11
                SetFrames((byte) 0, (byte) 2, (byte) 2, (byte) 4, (byte) 6, (byte) 2, (byte) 10, (byte) 10, (byte) 2);
                painRightStartFrame = 8;
                painLeftStartFrame = 9;
                painFrames = 1;
                enemyAttackDistancePixelsMod = 110;
                enemyAttackTooClosePixelsMod = 30;
                speedDivider = 25;
                shootSpeedMs = 700;
                if (type == EnemyMgr.ENEMY_APOPHIS) {
                    defaultHealth = 30;
                    points = 500;
                    damage = 8;
                    painStunMs = 150;
                }
                else {
                    defaultHealth = 40;
                    points = 1000;
                    damage = 10;
                    painStunMs = 100;
                    aiType = EnemyMgr.AI_TYPE_MOVE_AROUND_SOMETIMES;
                }
                break;

            case EnemyMgr.ENEMY_TARANTULA:
            case EnemyMgr.ENEMY_TARANTULA2:
                // tarantula sheet: walk 0-1, melee swing 2-3, death 4-5; they fight in melee
                SetFrames((byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 4, (byte) 4, (byte) 2);
                enemyAttackDistancePixelsMod = 24;
                enemyAttackTooClosePixelsMod = 0;
                speedDivider = 12;
                shootSpeedMs = 600;
                aiType = EnemyMgr.AI_TYPE_MOVE_AROUND;
                if (type == EnemyMgr.ENEMY_TARANTULA) {
                    defaultHealth = 10;
                    points = 150;
                    damage = 6;
                }
                else {
                    defaultHealth = 15;
                    points = 200;
                    damage = 8;
                }
                break;

            case EnemyMgr.ENEMY_GRAPHIC_BAIT:
                aiType = EnemyMgr.AI_TYPE_BAIT;
                speedDivider = 25;
                break;

            default:
                // civilians and the graphic-only types: plain values
                defaultHealth = 5;
                speedDivider = 25;
                break;
        }
    }

    private void SetFrames(byte walkRight, byte walkLeft, byte walkFrames, byte shootRight, byte shootLeft,
            byte shootFrames, byte dieRight, byte dieLeft, byte dieFrames) {
        walkRightStartFrame = walkRight;
        walkLeftStartFrame = walkLeft;
        framesInDirAnim = walkFrames;
        rightShootAnimStartFrame = shootRight;
        leftShootAnimStartFrame = shootLeft;
        shootAnimFrames = shootFrames;
        dieRightStartFrame = dieRight;
        dieLeftStartFrame = dieLeft;
        deathFrames = dieFrames;
    }
}
