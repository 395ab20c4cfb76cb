/*
 * Turns an object's recorded state changes into time-weighted shares and draws them as SVG pie
 * charts with a percentage legend. getStatesHistory reads the stored transitions inside an
 * interval through the persistence manager and returns parallel time and state arrays that cover
 * that interval. getStatesHistoryAggregated and the three drawing methods each fold such arrays
 * into five per-state duration buckets. The drawing methods create elements in a document supplied
 * by the caller and return one group, which the caller must insert. The static colour and label
 * arrays are indexed by bucket, so each must stay five long and in the same order.
 */
package satis.util;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import satis.locale.LCL;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.StatesHistory;
import satis.server.ServerHelper;

public class StatesDiagram {

  /**
   * Fill colours by bucket: index 0 is for state values outside 0..3, and index k+1 is for state
   * k. Used for slice tops, flat slices and legend boxes.
   */
  protected static String[] CSTR={"black","#00CC00","#FFEE00","#FF1111","#939393"};
  /**
   * Default legend labels, in the same index order as the colour arrays, resolved once when the
   * class is loaded.
   */
  protected static String[] TSTR={LCL.get("state.nodata","нет данных"),
				  LCL.get("state.normal","норма"),
				  LCL.get("state.warning","предупреждение"),
				  LCL.get("state.alarm","авария"),
				  LCL.get("state.notinwork","не в работе")
  };
  /**
   * Darker fills for the side walls of the 3D chart.
   */
  protected static String[] C2STR={"black","#009900","#C0B000","#C00000","#808080"};
  /**
   * Stroke colours for the 3D chart outlines and its legend boxes.
   */
  protected static String[] C3STR={"#444444","#007700","#AA9900","#A00000","#666666"};
  /**
   * Height of the 3D chart's side wall in chart units, used both in "v" path steps and as a y
   * offset.
   */
  private static final int H=22;

  //----------------------- need EntityManager

   /** Вернет на заданный обьект Collection({long[] times,int[] states}), считая timeStart,timeEnd время от epoch */
  public Collection getStatesHistory(Long objectID,long timeStart,long timeEnd)
  {
    EntityManager manager=ServerHelper.getPersistanceManager();
    // The code treats the first and last results as the earliest and latest records, so the query
    // results must come ordered by time.
    Query query=manager.createNamedQuery("StatesHistory.selectInterval");
    query.setParameter("objectID", objectID);
    query.setParameter("startTime", timeStart);
    query.setParameter("endTime", timeEnd);
    
    List<StatesHistory> historyList=query.getResultList();
    
    long[] timeH=null;
    int[] statusH=null;
    
    if(historyList.size()>0){
      StatesHistory firstSH=historyList.get(0);
      StatesHistory lastSH=historyList.get(historyList.size()-1);
      int j=0,k=0;
      // k and j become 1 when a padding slot is needed before the first or after the last record,
      // stretching the arrays to timeStart and timeEnd. Example: records at 10 (state 1) and 20
      // (state 3) over 0..30 give times {0,10,20,30} and states {previous state of the first
      // record,1,3,3}.
      if(firstSH.getTime()>timeStart) k=1;
      if(lastSH.getTime()<timeEnd) j=1;
      
      timeH=new long[historyList.size()+k+j];
      statusH=new int[historyList.size()+k+j];
      
      for(int i=0;i<historyList.size();i++){
        StatesHistory stateHistory=historyList.get(i);
        timeH[i+k]=stateHistory.getTime();
        statusH[i+k]=stateHistory.getState();
      }
      if(k==1){
        timeH[0]=timeStart;
        // Before the first change in the interval, the object was in the state that change
        // replaced.
        statusH[0]=firstSH.getPreviousState();
      }
      if(j==1){
        timeH[timeH.length-1]=timeEnd;
        // The last known state is taken to last until timeEnd. The final state entry only closes
        // the interval and adds no duration for the consumers below.
        statusH[statusH.length-1]=statusH[statusH.length-2];
      }
    }else{// найдем текущее состояние обьекта
      
      // With no change in the interval, the object's current state is taken to have held
      // throughout, which gives a two-point history.
      ObjectTable object=manager.find(ObjectTable.class, objectID);
      
      timeH=new long[2];
      statusH=new int[2];
      timeH[0]=timeStart;
      statusH[0]=object.getState();
      timeH[1]=timeEnd;
      statusH[1]=statusH[0];
    }
    // Element 0 is the long[] of times and element 1 is the int[] of states, both the same length.
    // The state at index i holds from times[i] until times[i+1].
    Vector v=new Vector(2);
    v.add(timeH);
    v.add(statusH);
    return v;
  }

    //----------------------- need EntityManager

   /** Вернет на заданный обьект Collection({long[] суммарные времена по состояниям,String[] имена состояний}) */
  public Collection getStatesHistoryAggregated(Long objectID,long timeStart,long timeEnd)
  {
    // Goes through getStatesHistory, so it needs the same persistence manager.
    Vector v=(Vector)getStatesHistory(objectID,timeStart,timeEnd);
    String[] strs={"nodata","normal","warning","alarm","inactive"};
    long timeH[]=(long[])v.get(0);
    long times[]=new long[5];
    int state[]=(int[])v.get(1);
    // The last entry has no following time, so it adds nothing. Values 0..3 go to buckets 1..4.
    // Any other value, 4 included, is overwritten with -1 in place and counted in bucket 0.
    // Example: times {0,10,20,30} with states {1,1,3,3} give buckets {0,0,20,0,10}.
    for(int i=0;i+1<timeH.length;i++){
      if(state[i]<0 || state[i]>3) state[i]=-1;
      times[state[i]+1]+=(timeH[i+1]-timeH[i]);
    }
    // The same vector is reused: element 0 becomes the five bucket totals and element 1 the five
    // bucket keys.
    v.set(0,times);
    v.set(1,strs);

    return v;
  }


/** Вернет svgdom n Элементов представляющий переданное */
  public static Element getSVGElement3D(Document doc,long[] time,int[] state){return getSVGElement3D(doc,time,state,TSTR);}


/** Вернет svgdom n Элементов представляющий переданное */
  public static Element getSVGElement3D(Document doc,long[] time,int[] state,String[] names){
    // names needs at least five entries, one per bucket. Like the other drawing methods, this one
    // overwrites out-of-range entries of the caller's state array with -1.
    long colorTime[]=new long[5];
    long sum=0,arc=0;
    Vector<Element> level1=new Vector<Element>(6);
    Vector<Double> level1d=new Vector<Double>(6);
    Vector<Element> level2=new Vector<Element>(12);
    // Fewer than two time points form no interval, so no element is returned.
    if(time.length<2) return null;


    for(int i=1;i<time.length;i++){
      if(state[i-1]<0 || state[i-1]>3) state[i-1]=-1;
      colorTime[state[i-1]+1]+=(time[i]-time[i-1]);
    }
    
    // zeros counts the empty buckets. When all five are empty, sum stays 0 and no slice is drawn.
    int zeros=0;
    for(int i=0;i<colorTime.length;i++){
      if(colorTime[i]==0) zeros++;
      else sum+=colorTime[i];
    }

    Element groot=doc.createElement("g");
    Element garc=doc.createElement("g"); // дуги диаграммы
    groot.appendChild(garc);
    // Scaling x by 0.8 and y by only 0.4 flattens the radius-100 disc into an ellipse, so it looks
    // tilted; the translation positions its centre.
    garc.setAttribute("transform","matrix(0.8 0 0 0.4 96 45)");
    Element gtxt=doc.createElement("g");
    groot.appendChild(gtxt);
    gtxt.setAttribute("transform","translate(250,0)");
    if(zeros!=colorTime.length) for(int i=0;i<colorTime.length;i++){
      if(colorTime[i]==0) continue;
      // A bucket that holds the whole total becomes an intact disc. The back half of the wall goes
      // first, then the top circle, then the front half of the wall, so the front wall is painted
      // last; the loop then stops.
      if(colorTime[i]==sum){
        Element e=doc.createElement("path");
        garc.appendChild(e);
        e.setAttribute("d","M 100,0 a 100,100 0,0,0 -200,0 v "+H+" a 100,100 0,0,1 200,0 z");
        e.setAttribute("fill",C2STR[i]);
        e.setAttribute("stroke",C3STR[i]);
        e.setAttribute("stroke-width","2");
        e=doc.createElement("circle");
        garc.appendChild(e);
        e.setAttribute("cx","0");
        e.setAttribute("cy","0");
        e.setAttribute("r","100");
        e.setAttribute("fill",CSTR[i]);
        e.setAttribute("fill-opacity","0.85");
        e.setAttribute("stroke",C3STR[i]);
        e.setAttribute("stroke-width","2");
        e=doc.createElement("path");
        garc.appendChild(e);
        e.setAttribute("d","M -100,0 a 100,100 0,0,0 200,0 v "+H+" a 100,100 0,0,1 -200,0 z");
        e.setAttribute("fill",C2STR[i]);
        e.setAttribute("stroke",C3STR[i]);
        e.setAttribute("stroke-width","2");
        break;
      }
      // Angles are negative, and y grows downward on screen, so slices run counter-clockwise from
      // (100,0). Example: normal 3 and alarm 1 (sum 4) make normal span 0 to -3π/2 and alarm span
      // -3π/2 to -2π.
      double theta1=-2*Math.PI*arc/sum;
      arc+=colorTime[i];
      double theta2=-2*Math.PI*arc/sum;


      // Each slice is moved 10 units outward along its middle angle to explode the pie. Slices
      // wider than π move half as far.
      double dr=10;
      double alfa=(theta1+theta2)/2;
      double dx=dr*Math.cos(alfa);
      double dy=dr*Math.sin(alfa);

      double x1=Math.cos(theta1)*100;
      double y1=Math.sin(theta1)*100;
      double x2=Math.cos(theta2)*100;
      double y2=Math.sin(theta2)*100;

      if((theta1-theta2)>Math.PI){
        dx/=2;
        dy/=2;
      }
      // Top face: the large-arc flag is 1 when the slice takes at least half the total, and sweep
      // 0 follows the negative angles. It is queued in level2 so it paints over all the walls.
      Element e0=doc.createElement("path");
      StringBuffer d=new StringBuffer("M 0,0 L ").
          append(x1).append(",").append(y1).append(" A 100,100 0 ").
          append((sum>(colorTime[i]*2))?"0,0 ":"1,0 ");

      e0.setAttribute("d",d.append(x2).append(",").append(y2).append(" z").toString());
      e0.setAttribute("fill",CSTR[i]);
      e0.setAttribute("stroke",C3STR[i]);
      e0.setAttribute("stroke-width","2");
      e0.setAttribute("transform",new StringBuilder("translate(").append(dx).append(",").append(dy).append(")").toString());
      e0.setAttribute("fill-opacity","0.85");

      level2.add(e0);

      // Radial wall at the slice's start edge, running from the centre to the rim and then down by
      // H. Its depth key is y1+dy; both branches store it the same way.
      Element e1=doc.createElement("path");
      e1.setAttribute("d","M 0,0 L ".concat(String.valueOf(x1)).concat(",").concat(String.valueOf(y1)+" v ").concat(String.valueOf(H)).concat(" L 0,").concat(String.valueOf(H))+" z");
      e1.setAttribute("fill",C2STR[i]);
      e1.setAttribute("stroke",C3STR[i]);
      e1.setAttribute("stroke-width","2");
      e1.setAttribute("transform",new StringBuilder("translate(").append(dx).append(",").append(dy).append(")").toString());
      if((-theta1<(Math.PI/2)) || (-theta1>(3*Math.PI/2))) {
        level1.add(e1);
        level1d.add(new Double(y1+dy));
      }else{
        level1.add(e1);
        level1d.add(new Double(y1+dy));
      }

      // Radial wall at the slice's end edge, keyed by y2+dy.
      Element e2=doc.createElement("path");
      e2.setAttribute("d","M 0,0 L ".concat(String.valueOf(x2)).concat(",").concat(String.valueOf(y2)+" v ").concat(String.valueOf(H)).concat(" L 0,").concat(String.valueOf(H))+" z");
      e2.setAttribute("fill",C2STR[i]);
      e2.setAttribute("stroke",C3STR[i]);
      e2.setAttribute("stroke-width","2");
      e2.setAttribute("transform",new StringBuilder("translate(").append(dx).append(",").append(dy).append(")").toString());
      if(-theta2>(Math.PI/2) && -theta2<(3*Math.PI/2)){
        level1.add(e2);
        level1d.add(new Double(y2+dy));
      }else{
        level1.add(e2);
        level1d.add(new Double(y2+dy));
      }
      // When -theta2 exceeds π, the slice reaches the front, lower half of the ellipse. e3 is the
      // visible rim wall from (-100,0), or from the slice start if that is already past π, to the
      // slice end. It is queued in level2 so it covers the radial walls.
      if(-theta2>Math.PI){
        double x=x1;
        double y=y1;
        if(-theta1<Math.PI){
          x=-100;
          y=0;
        }
        //path side1b
        Element e3=doc.createElement("path");
        e3.setAttribute("d","M ".concat(String.valueOf(x)).concat(",").concat(String.valueOf(y)+" A 100,100 0,0,0 ").concat(String.valueOf(x2)).concat(",").concat(String.valueOf(y2)+" v ").concat(String.valueOf(H)).concat(" A 100,100 0,0,1 ").concat(String.valueOf(x)).concat(",").concat(String.valueOf(y+H))+" z");
        e3.setAttribute("fill",C2STR[i]);
        e3.setAttribute("stroke",C3STR[i]);
        e3.setAttribute("stroke-width","2");
        e3.setAttribute("transform",new StringBuilder("translate(").append(dx).append(",").append(dy).append(")").toString());
        level2.add(e3);
      }
      // The slice starts in the back half. e4 is its rim wall up to the slice end, cut off at
      // (-100,0) if the slice continues into the front. It is appended at once, so it lies beneath
      // everything added later.
      if(-theta1<Math.PI){
        double x=x2;
        double y=y2;
        if(-theta2>Math.PI){
          x=-100;
          y=0;
        }
        Element e4=doc.createElement("path");
        e4.setAttribute("d","M ".concat(String.valueOf(x1)).concat(",").concat(String.valueOf(y1)+" A 100,100 0,0,0 ").concat(String.valueOf(x)).concat(",").concat(String.valueOf(y)+" v ").concat(String.valueOf(H)).concat(" A 100,100 0,0,1 ").concat(String.valueOf(x1)).concat(",").concat(String.valueOf(y1+H))+" z");
        e4.setAttribute("fill",C2STR[i]);
        e4.setAttribute("stroke",C3STR[i]);
        e4.setAttribute("stroke-width","2");
        e4.setAttribute("transform",new StringBuilder("translate(").append(dx).append(",").append(dy).append(")").toString());
        garc.appendChild(e4);
      }
    }else sum=1;
    //сортируем level1 и включаем в dom
    while(!level1.isEmpty()){
      int min=0;
      for(int i=1;i<level1.size();i++){
        if(level1d.get(i).doubleValue()<level1d.get(min).doubleValue()) min=i;
      }
      garc.appendChild(level1.remove(min));
      level1d.remove(min);
    }
    // Top faces and front rim walls go last, in slice order.
    for(int i=0;i<level2.size();i++) garc.appendChild(level2.elementAt(i));

    // One legend row per bucket, including empty ones, spaced 15 units apart: a colour box, a
    // right-aligned percentage, then the name.
    for(int i=0;i<colorTime.length;i++){
      Element rect=doc.createElement("rect");
      gtxt.appendChild(rect);
      rect.setAttribute("fill",CSTR[i]);
      rect.setAttribute("stroke",C3STR[i]);
      rect.setAttribute("x","0");
      rect.setAttribute("y",String.valueOf(16+i*15));
      rect.setAttribute("height","10");
      rect.setAttribute("width","17");

      // Adding 0.05 and then keeping one digit after the point rounds to the nearest tenth. 1 of 3
      // gives 33.383 and shows "33.3"; 2 of 3 gives 66.716 and shows "66.7". Values under 0.1 show
      // "0.0".
      double perc=0.05+100.0*colorTime[i]/sum;
      String percent=String.valueOf(perc);
      if((percent.length()>3) && (perc<0.1)) percent="0.0";
      int ndx=percent.indexOf(".");
      if(ndx==-1) percent+=".0";
      else percent=percent.substring(0,ndx+2);
      Element txt=doc.createElement("text");
      gtxt.appendChild(txt);
      txt.setAttribute("style","fill:black;text-anchor:end;");
      txt.setAttribute("x","66");
      txt.setAttribute("y",String.valueOf(26+i*15));
      txt.appendChild(doc.createTextNode(percent+"%"));
      txt=doc.createElement("text");
      gtxt.appendChild(txt);
      txt.setAttribute("style","fill:black;");
      txt.setAttribute("x","75");
      txt.setAttribute("y",String.valueOf(26+i*15));
      txt.appendChild(doc.createTextNode(names[i]));
    }
    return groot;
  }



  /**
   * Draws the same bucket shares as a flat pie at half scale, with the default labels.
   */
  public static Element getSVGElement(Document doc,long[] time,int[] state){
    long colorTime[]=new long[5];
    long sum=0,arc=0;
    // xy holds the rim point where the previous slice ended, which is where the next one starts;
    // the first starts at angle 0.
    String xy="100,0";
    if(time.length<2) return null;
    for(int i=1;i<time.length;i++){
      if(state[i-1]<0 || state[i-1]>3) state[i-1]=-1;
      colorTime[state[i-1]+1]+=(time[i]-time[i-1]);
    }
    int zeros=0;
    for(int i=0;i<colorTime.length;i++){
      if(colorTime[i]==0) zeros++;
      else sum+=colorTime[i];
    }

    Element groot=doc.createElement("g");
    Element garc=doc.createElement("g");
    groot.appendChild(garc);
    garc.setAttribute("transform","matrix(0.5 0 0 0.5 50 50)");
    Element gtxt=doc.createElement("g");
    groot.appendChild(gtxt);
    gtxt.setAttribute("transform","translate(150,0)");
    if(zeros!=colorTime.length) for(int i=0;i<colorTime.length;i++){
      if(colorTime[i]==0) continue;
      arc+=colorTime[i];
      StringBuffer d=new StringBuffer("M 0,0 L ").
          append(xy).append(" A 100,100 0 ").
          append((sum>(colorTime[i]*2))?"0,0 ":"1,0 ");
      // theta uses the running total, so each slice ends where the cumulative share reaches.
      // Buckets 3 and 1 end at -3π/2 and -2π.
      double theta=-2*Math.PI*arc/sum;
      xy=String.valueOf(Math.cos(theta)*100)+","+String.valueOf(Math.sin(theta)*100);
      // A bucket that holds the whole total is drawn as a circle, because in SVG an arc whose
      // start and end points coincide draws nothing.
      if(colorTime[i]==sum){
        Element e=doc.createElement("circle");
        garc.appendChild(e);
        e.setAttribute("cx","0");
        e.setAttribute("cy","0");
        e.setAttribute("r","100");
        e.setAttribute("fill",CSTR[i]);
      }
      else {
        Element e=doc.createElement("path");
        garc.appendChild(e);
        e.setAttribute("d",d.append(xy).append(" z").toString());
        e.setAttribute("fill",CSTR[i]);
      }
    }else sum=1;
    // The legend matches the 3D version but uses TSTR and slightly different offsets and box
    // sizes.
    for(int i=0;i<colorTime.length;i++){
      Element rect=doc.createElement("rect");
      gtxt.appendChild(rect);
      rect.setAttribute("fill",CSTR[i]);
      rect.setAttribute("x","0");
      rect.setAttribute("y",String.valueOf(15+i*15));
      rect.setAttribute("height","13");
      rect.setAttribute("width","20");

      double perc=0.05+100.0*colorTime[i]/sum;
      String percent=String.valueOf(perc);
      if((percent.length()>3) && (perc<0.1)) percent="0.0";
      int ndx=percent.indexOf(".");
      if(ndx==-1) percent+=".0";
      else percent=percent.substring(0,ndx+2);
      Element txt=doc.createElement("text");
      gtxt.appendChild(txt);
      txt.setAttribute("style","fill:black;text-anchor:end;");
      txt.setAttribute("x","70");
      txt.setAttribute("y",String.valueOf(26+i*15));
      txt.appendChild(doc.createTextNode(percent+"%"));
      txt=doc.createElement("text");
      gtxt.appendChild(txt);
      txt.setAttribute("style","fill:black;");
      txt.setAttribute("x","80");
      txt.setAttribute("y",String.valueOf(26+i*15));
      txt.appendChild(doc.createTextNode(TSTR[i]));
    }
    return groot;
  }


/** Вернет svgdom n Элементов представляющий переданное */
  protected static Element getSVGElementOld(Document doc,long[] time,int[] state){
    // Older flat pie that works from running totals instead of per-bucket sums.
    long colorTime[]=new long[5];
    String xy="100,0";
    if(time.length<2) return null;
    for(int i=1;i<time.length;i++){
      if(state[i-1]<0 || state[i-1]>3) state[i-1]=-1;
      colorTime[state[i-1]+1]+=(time[i]-time[i-1]);
    }
    int zeros=0;
    for(int i=0;i<colorTime.length;i++){
      if(colorTime[i]==0) zeros++;
    }
    // Turns the buckets into running totals in place, so the last entry is the grand total and
    // each bucket's size is recovered as a difference. Empty buckets are still visited and produce
    // zero-width paths.
    for(int i=1;i<colorTime.length;i++) colorTime[i]+=colorTime[i-1];
    Element groot=doc.createElement("g");
    Element garc=doc.createElement("g");
    groot.appendChild(garc);
    garc.setAttribute("transform","matrix(0.5 0 0 0.5 50 50)");
    Element gtxt=doc.createElement("g");
    groot.appendChild(gtxt);
    gtxt.setAttribute("transform","translate(150,0)");
    // The body runs only when at least one bucket is non-zero.
    for(int i=0;i<colorTime.length && zeros!=colorTime.length;i++){
      long angle=colorTime[i]-(i>0?colorTime[i-1]:0);
      StringBuffer d=new StringBuffer("M 0,0 L ").
          append(xy).append(" A 100,100 0 ").
          append((colorTime[colorTime.length-1]>(angle*2))?"0,0 ":"1,0 ");
      // The slice end angle is the running total's share of the grand total.
      double theta=-2*Math.PI*colorTime[i]/colorTime[colorTime.length-1];
      xy=String.valueOf(Math.cos(theta)*100)+","+String.valueOf(Math.sin(theta)*100);
      // A bucket equal to the grand total becomes a full circle.
      if(angle==colorTime[colorTime.length-1]){
        Element e=doc.createElement("circle");
        garc.appendChild(e);
        e.setAttribute("cx","0");
        e.setAttribute("cy","0");
        e.setAttribute("r","100");
        e.setAttribute("fill",CSTR[i]);
      }
      else {
        Element e=doc.createElement("path");
        garc.appendChild(e);
        e.setAttribute("d",d.append(xy).append(" z").toString());
        e.setAttribute("fill",CSTR[i]);
      }
    }
    for(int i=0;i<colorTime.length;i++){
      Element rect=doc.createElement("rect");
      gtxt.appendChild(rect);
      rect.setAttribute("fill",CSTR[i]);
      rect.setAttribute("x","0");
      rect.setAttribute("y",String.valueOf(15+i*15));
      rect.setAttribute("height","13");
      rect.setAttribute("width","20");

      // The bucket's own size is recovered from the running totals for its percentage.
      long angle=colorTime[i]-(i>0?colorTime[i-1]:0);
      double perc=0.05+100.0*angle/colorTime[colorTime.length-1];
      String percent=String.valueOf(perc);
      if((percent.length()>3) && (perc<0.1)) percent="0.0";
      int ndx=percent.indexOf(".");
      if(ndx==-1) percent+=".0";
      else percent=percent.substring(0,ndx+2);
      Element txt=doc.createElement("text");
      gtxt.appendChild(txt);
      txt.setAttribute("style","fill:black;text-anchor:end;");
      txt.setAttribute("x","70");
      txt.setAttribute("y",String.valueOf(26+i*15));
      txt.appendChild(doc.createTextNode(percent+"%"));
      txt=doc.createElement("text");
      gtxt.appendChild(txt);
      txt.setAttribute("style","fill:black;");
      txt.setAttribute("x","80");
      txt.setAttribute("y",String.valueOf(26+i*15));
      txt.appendChild(doc.createTextNode(TSTR[i]));
    }
    return groot;
  }


}
