package unnamed;

//레이스 트랙 데이터
final class RaceTrack{

    public int pinkSlipOpponent;                                       // 내기 상대 슬롯 (1부터, 코스 차량 목록 인덱스 + 1)
    public int selectedCar;                                       // 플레이어 차량 번호
    public boolean nextCourseUnlocked;                                 // 다음 코스 해금됨
    public boolean pinkSlipCarWon;                                  // 내기 차량 새로 획득
    public int startSlot;                                    // 그리드 슬롯
    public int cup;                                        // 컵 번호 (0-3)
    public int course;                                         // 코스 번호 (0-3)
    public int raceType;                                     // 레이스 종류 (0 레이스, 1 드리프트, 2 드래그)
    public int turnDir;                                      // 회전 방향
    public int opponentCount;                                    // 상대 차량 수
    public int copCount;                                        // 경찰 수 (0 = 경찰 이벤트 아님)
    public boolean raceOver;                                  // 레이스 종료, 아웃트로 재생
    public boolean busted;                                  // 체포됨
    public boolean demoRace;                                    // 랜덤(데모) 레이스, 진행 기록 없음
    public boolean secondCameraPreset;                                 // 드리프트 코스의 두 번째 카메라 프리셋
    public int extraImage;                                  // 추가 이미지 (-1 = 없음)
    public int navFlagMask;                                   // 내비메시 삼각형 플래그 마스크
    public int cameraSpotResource;                                        // 고정 카메라 위치 리소스 (-1 = 없음)
    public int skyImage;                                  // 하늘 이미지
    public int skyColor;                                         // 하늘 위 채움 색 RGB
    public int skyRowOffset;                                     // 하늘 이미지 행 오프셋
    public boolean rollingStart;                                  // 롤링 스타트 (카운트다운 없음)
    public int sceneResource;                                 // 장면 리소스
    public int trafficResource;                                  // 교통 경로 리소스 (-1 = 없음)
    public int gridResource;                                        // 그리드 리소스
    public int pathResource;                                       // 경로 리소스
    public int navResource;                                      // 내비메시 리소스
    public int auxResource;                                  // 보조 리소스 (-1 = 없음)
    public boolean pinkSlipRace;                                  // 차량 내기 레이스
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
    private void setSceneResource( int scene, int baseA, int baseB, int targetZ, int gainA ){
        sceneResource = scene;
        auxResource = -1;
        trafficResource = -1;
        extraImage = -1;
    }

    /**
     * 코스 리소스 설정
     * @param sky 하늘 이미지
     * @param grid 그리드 리소스
     * @param path 경로 리소스
     * @param nav 내비메시 리소스
     * @param cameraSpot 고정 카메라 위치 리소스 (없으면 -1)
     */
    private void setCourseResources( int sky, int grid, int path, int nav, int pitY, int cameraSpot ){
        skyImage = sky;
        gridResource = grid;
        pathResource = path;
        navResource = nav;
        navFlagMask = -1;
        this.cameraSpotResource = cameraSpot;
        // Sky images 250, 244 and 238 each get their own fill colour and row offset. Any other
        // image gets the 250 colour with offset 0.
        switch( skyImage ){
            case 250:
                skyColor = 0x36307D;   skyRowOffset = 55;   break;
            case 244:
                skyColor = 0x7D5F58;   skyRowOffset = 48;   break;
            case 238:
                skyColor = 0x291842;   skyRowOffset = 55;   break;
            default:   // 기본
                skyColor = 0x36307D;   skyRowOffset = 0;    break;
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
        copCount = 0;
        rollingStart = false;
        demoRace = false;
        secondCameraPreset = false;
        nextCourseUnlocked = false;
        pinkSlipCarWon = false;

        switch( trackNum ){
        case 0:
            switch( course ){
            case 0:
                raceType = 0;
                turnDir = 1;
                // In every case the scene, grid, nav and path resources are consecutive odd ids two
                // apart, e.g. 449, 451, 453, 455 (taken to follow the loading order).
                setCourseResources( 250, 451, 455, 453, -1, -1 );
                setSceneResource( 449, -1, -1, -1, 0 );
                return;
            case 1:
                raceType = 1;
                turnDir = 1;
                secondCameraPreset = true;
                setCourseResources( 238, 381, 385, 383, -1, -1 );
                setSceneResource( 379, -1, -1, -1, 0 );
                return;
            case 2:
                raceType = 2;
                turnDir = 1;
                // Only raceType 2 courses pass a camera-spot resource, always two above the path
                // resource, e.g. 431.
                setCourseResources( 244, 425, 429, 427, -1, 431 );
                setSceneResource( 423, -1, -1, -1, 0 );
                return;
            case 3:
                raceType = 0;
                turnDir = 1;
                opponentCount = 0;
                // This course is a cop event: a rolling start with copCount cops and no opponents;
                // the same pattern recurs once per cup.
                copCount = 1;
                rollingStart = true;
                setCourseResources( 238, 451, 455, 453, -1, -1 );
                setSceneResource( 449, -1, -1, -1, 0 );
                return;
            }
            break;

        case 1:
            switch( course ){
            case 0:
                raceType = 1;
                turnDir = 1;
                secondCameraPreset = true;
                setCourseResources( 238, 373, 377, 375, -1, -1 );
                setSceneResource( 371, -1, -1, -1, 0 );
                return;
            case 1:
                raceType = 0;
                turnDir = 1;
                opponentCount = 0;
                copCount = 1;
                rollingStart = true;
                setCourseResources( 244, 417, 421, 419, -1, -1 );
                setSceneResource( 415, -1, -1, -1, 0 );
                return;
            case 2:
                raceType = 2;
                turnDir = 1;
                setCourseResources( 244, 407, 411, 409, -1, 413 );
                setSceneResource( 405, -1, -1, -1, 0 );
                return;
            case 3:
                raceType = 0;
                turnDir = 1;
                setCourseResources( 244, 417, 421, 419, -1, -1 );
                setSceneResource( 415, -1, -1, -1, 0 );
                return;
            }
            break;

        case 2:
            switch( course ){
            case 0:
                raceType = 0;
                turnDir = 1;
                setCourseResources( 250, 443, 447, 445, -1, -1 );
                setSceneResource( 441, -1, -1, -1, 0 );
                return;
            case 1:
                raceType = 1;
                turnDir = 1;
                setCourseResources( 238, 389, 393, 391, -1, -1 );
                setSceneResource( 387, -1, -1, -1, 0 );
                return;
            case 2:
                raceType = 2;
                turnDir = 1;
                setCourseResources( 244, 397, 401, 399, -1, 403 );
                setSceneResource( 395, -1, -1, -1, 0 );
                return;
            case 3:
                raceType = 0;
                turnDir = 1;
                opponentCount = 0;
                copCount = 2;
                rollingStart = true;
                setCourseResources( 250, 443, 447, 445, -1, -1 );
                setSceneResource( 441, -1, -1, -1, 0 );
                return;
            }
            break;

        case 3:
            switch( course ){
            case 0:
                raceType = 2;
                turnDir = 1;
                setCourseResources( 238, 355, 359, 357, -1, 361 );
                setSceneResource( 353, -1, -1, -1, 0 );
                return;
            case 1:
                raceType = 0;
                turnDir = 1;
                opponentCount = 0;
                copCount = 3;
                rollingStart = true;
                setCourseResources( 250, 435, 439, 437, -1, -1 );
                setSceneResource( 433, -1, -1, -1, 0 );
                return;
            case 2:
                raceType = 1;
                turnDir = 1;
                secondCameraPreset = true;
                setCourseResources( 238, 365, 369, 367, -1, -1 );
                setSceneResource( 363, -1, -1, -1, 0 );
                return;
            case 3:
                raceType = 0;
                turnDir = 1;
                setCourseResources( 250, 435, 439, 437, -1, -1 );
                setSceneResource( 433, -1, -1, -1, 0 );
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
