package unnamed;

//레이스 트랙 데이터
final class RaceTrack{

    public int startX;                                       // 내기 상대 슬롯 (1부터, 코스 차량 목록 인덱스 + 1)
    public int selectedCar;                                       // 플레이어 차량 번호
    public boolean finished;                                 // 다음 코스 해금됨
    public boolean crashed;                                  // 내기 차량 새로 획득
    public int startSlot;                                    // 그리드 슬롯
    public int cup;                                        // 컵 번호 (0-3)
    public int course;                                         // 코스 번호 (0-3)
    public int turnType;                                     // 레이스 종류 (0 레이스, 1 드리프트, 2 드래그)
    public int turnDir;                                      // 회전 방향
    public int gearIndex;                                    // 상대 차량 수
    public int phase;                                        // 경찰 수 (0 = 경찰 이벤트 아님)
    public boolean boosted;                                  // 레이스 종료, 아웃트로 재생
    public boolean braking;                                  // 체포됨
    public boolean demoRace;                                    // 랜덤(데모) 레이스, 진행 기록 없음
    public boolean drifting;                                 // 드리프트 코스의 두 번째 카메라 프리셋
    public int segmentEndC;                                  // 추가 이미지 (-1 = 없음)
    public int startNode;                                   // 내비메시 삼각형 플래그 마스크
    public int cachedResource;                                        // 고정 카메라 위치 리소스 (-1 = 없음)
    public int segmentType;                                  // 하늘 이미지
    public int tint;                                         // 하늘 위 채움 색 RGB
    public int tintStep;                                     // 하늘 이미지 행 오프셋
    public boolean wrecked;                                  // 롤링 스타트 (카운트다운 없음)
    public int sceneResource;                                 // 장면 리소스
    public int gateResource;                                  // 교통 경로 리소스 (-1 = 없음)
    public int gridResource;                                        // 그리드 리소스
    public int pathResource;                                       // 경로 리소스
    public int navResource;                                      // 내비메시 리소스
    public int auxResource;                                  // 보조 리소스 (-1 = 없음)
    public boolean customColor;                                  // 차량 내기 레이스
    private GameCanvas game;

    public RaceTrack( GameCanvas game ){
        this.game = game;
        // The slot is kept in 0..3 with Math.abs before the modulo.
        startSlot = Math.abs(this.game.nextRandom()) % 4;
        demoRace = false;
    }

    /**
     * 장면 리소스 설정, 보조·교통 경로 리소스와 추가 이미지는 없음(-1)
     */
    private void resetSegment( int paramCh, int baseA, int baseB, int targetZ, int gainA ){
        sceneResource = paramCh;
        auxResource = -1;
        gateResource = -1;
        segmentEndC = -1;
    }

    /**
     * 코스 리소스 설정
     * @param segType 하늘 이미지
     * @param laneR 그리드 리소스
     * @param laneL 경로 리소스
     * @param roadC 내비메시 리소스
     * @param exitX 고정 카메라 위치 리소스 (없으면 -1)
     */
    private void setSegmentData( int segType, int laneR, int laneL, int roadC, int pitY, int exitX ){
        segmentType = segType;
        gridResource = laneR;
        pathResource = laneL;
        navResource = roadC;
        startNode = -1;
        this.cachedResource = exitX;
        // Sky images 250, 244 and 238 each get their own fill colour and row offset. Any other
        // image gets the 250 colour with offset 0.
        switch( segmentType ){
            case 250:
                tint = 0x36307D;   tintStep = 55;   break;
            case 244:
                tint = 0x7D5F58;   tintStep = 48;   break;
            case 238:
                tint = 0x291842;   tintStep = 55;   break;
            default:   // 기본
                tint = 0x36307D;   tintStep = 0;    break;
        }
    }

    //레이스 트랙 초기화 메서드
    final void selectCourse( int trackNum, int laneNum ){

        cup = trackNum;
        course = laneNum;

        if( course < 0 ){
            // A negative lane picks the next grid slot in turn, cycling 0..3 across calls.
            course = ( startSlot % 4 );
            ++startSlot;
        }

        // These flags are cleared before the switch so each lane case only needs to set the ones
        // it turns on.
        phase = 0;
        wrecked = false;
        demoRace = false;
        drifting = false;
        finished = false;
        crashed = false;

        switch( trackNum ){
        case 0:
            switch( course ){
            case 0:
                turnType = 0;
                turnDir = 1;
                // In every case the scene, grid, nav and path resources are consecutive odd ids two
                // apart, e.g. 449, 451, 453, 455 (taken to follow the loading order).
                setSegmentData( 250, 451, 455, 453, -1, -1 );
                resetSegment( 449, -1, -1, -1, 0 );
                return;
            case 1:
                turnType = 1;
                turnDir = 1;
                drifting = true;
                setSegmentData( 238, 381, 385, 383, -1, -1 );
                resetSegment( 379, -1, -1, -1, 0 );
                return;
            case 2:
                turnType = 2;
                turnDir = 1;
                // Only turnType 2 courses pass a camera-spot resource, always two above the path
                // resource, e.g. 431.
                setSegmentData( 244, 425, 429, 427, -1, 431 );
                resetSegment( 423, -1, -1, -1, 0 );
                return;
            case 3:
                turnType = 0;
                turnDir = 1;
                gearIndex = 0;
                // This course is a cop event: a rolling start with phase cops and no opponents;
                // the same pattern recurs once per cup.
                phase = 1;
                wrecked = true;
                setSegmentData( 238, 451, 455, 453, -1, -1 );
                resetSegment( 449, -1, -1, -1, 0 );
                return;
            }
            break;

        case 1:
            switch( course ){
            case 0:
                turnType = 1;
                turnDir = 1;
                drifting = true;
                setSegmentData( 238, 373, 377, 375, -1, -1 );
                resetSegment( 371, -1, -1, -1, 0 );
                return;
            case 1:
                turnType = 0;
                turnDir = 1;
                gearIndex = 0;
                phase = 1;
                wrecked = true;
                setSegmentData( 244, 417, 421, 419, -1, -1 );
                resetSegment( 415, -1, -1, -1, 0 );
                return;
            case 2:
                turnType = 2;
                turnDir = 1;
                setSegmentData( 244, 407, 411, 409, -1, 413 );
                resetSegment( 405, -1, -1, -1, 0 );
                return;
            case 3:
                turnType = 0;
                turnDir = 1;
                setSegmentData( 244, 417, 421, 419, -1, -1 );
                resetSegment( 415, -1, -1, -1, 0 );
                return;
            }
            break;

        case 2:
            switch( course ){
            case 0:
                turnType = 0;
                turnDir = 1;
                setSegmentData( 250, 443, 447, 445, -1, -1 );
                resetSegment( 441, -1, -1, -1, 0 );
                return;
            case 1:
                turnType = 1;
                turnDir = 1;
                setSegmentData( 238, 389, 393, 391, -1, -1 );
                resetSegment( 387, -1, -1, -1, 0 );
                return;
            case 2:
                turnType = 2;
                turnDir = 1;
                setSegmentData( 244, 397, 401, 399, -1, 403 );
                resetSegment( 395, -1, -1, -1, 0 );
                return;
            case 3:
                turnType = 0;
                turnDir = 1;
                gearIndex = 0;
                phase = 2;
                wrecked = true;
                setSegmentData( 250, 443, 447, 445, -1, -1 );
                resetSegment( 441, -1, -1, -1, 0 );
                return;
            }
            break;

        case 3:
            switch( course ){
            case 0:
                turnType = 2;
                turnDir = 1;
                setSegmentData( 238, 355, 359, 357, -1, 361 );
                resetSegment( 353, -1, -1, -1, 0 );
                return;
            case 1:
                turnType = 0;
                turnDir = 1;
                gearIndex = 0;
                phase = 3;
                wrecked = true;
                setSegmentData( 250, 435, 439, 437, -1, -1 );
                resetSegment( 433, -1, -1, -1, 0 );
                return;
            case 2:
                turnType = 1;
                turnDir = 1;
                drifting = true;
                setSegmentData( 238, 365, 369, 367, -1, -1 );
                resetSegment( 363, -1, -1, -1, 0 );
                return;
            case 3:
                turnType = 0;
                turnDir = 1;
                setSegmentData( 250, 435, 439, 437, -1, -1 );
                resetSegment( 433, -1, -1, -1, 0 );
                return;
            }
            break;
        }
    }

    RaceTrack(){
    }

    RaceTrack( boolean compat ){
    }
}
