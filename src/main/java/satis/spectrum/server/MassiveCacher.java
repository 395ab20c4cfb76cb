/*
 * Pools primitive arrays by length so they can be reused instead of reallocated. Callers take an
 * array with next(size) and hand it back with put(array); both take the lock on the shared map, so
 * one cacher can serve several threads. next zeroes a pooled array before returning it, and
 * allocates a new one when no array of that length is pooled. The whole pool is dropped at the
 * start of next once more than 1000 arrays or more than 1000000 cells are held. The nested
 * subclasses supply allocation, length and zeroing for int, double and long arrays.
 */
package satis.spectrum.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class MassiveCacher<ARRAY>
{
    /**
     * Maps an array length to the free arrays of that length. The key is written as
     * java.lang.Integer because the nested class Integer below shadows the simple name inside this
     * class.
     */
    private HashMap<java.lang.Integer, ArrayList<ARRAY>> cache = new HashMap<>();  
    /**
     * Counts of pooled arrays and of their total elements; next and put keep them in step with the
     * map, and clear() resets them together with it.
     */
    private int massives_count = 0;
    private int cells_count = 0;
    
    private static final int MASSIVES_THRESHOLD = 1000;
    private static final int CELLS_THRESHOLD = 1000000;
    
    /* Кэширует массивы с размером "size". */
    
    //---------------
    // PERFORMANCE 
    //---------------    
    @SuppressWarnings("unchecked")
    public ARRAY next(int size)
    {        
        ArrayList<ARRAY> list;
        synchronized (cache)
        {
            // Сбрасываем кэш при превышении порогов.
            clear();
             
            // A missing length gets an empty list registered, so later put calls for that length
            // reuse it.
            if (cache.containsKey(size))
                list = cache.get(size);
            else
            {
                list = new ArrayList();
                cache.put(size, list);
            }

            // The first pooled array is reused: the counters drop by one array and by size cells,
            // and the contents are zeroed so the caller never sees old data.
            if (list.size() > 0)
            {
                massives_count--;
                cells_count -= size;
                ARRAY array = list.remove(0);
                clear(array);
                return array;
            }
        }
 
        // В кэше нет, создаем новый.
        return create(size);    
    }
    
    public void put(ARRAY array)
    {
        if (array == null)
            return;
        
        // Only next checks the thresholds, so put may push the counts past them and the reset
        // waits for the following next call. Example: after 1001 puts, the next call to next
        // empties the pool and allocates a fresh array.
        synchronized (cache)
        {
            int size = size(array);
           
            ArrayList<ARRAY> list;
            if (cache.containsKey(size))
                list = cache.get(size);
            else
            {
                list = new ArrayList<>();
                cache.put(size, list);
            }   
            list.add(array);
            
            massives_count++;
            cells_count += size(array);
        }
    }
    
    /**
     * Drops every pooled array when either limit is exceeded; it is called only while the caller
     * holds the lock on cache.
     */
    private void clear()
    {
       if (massives_count > MASSIVES_THRESHOLD || 
               cells_count > CELLS_THRESHOLD)
       {
           massives_count = 0;
           cells_count = 0;           
           cache.clear();
       }
    }
    
    public int getMassivesCount()
    {
        return massives_count;
    }
    
    public int getCellsCount()
    {
        return cells_count;
    }
    
    public abstract ARRAY create(int size);
    public abstract int size(ARRAY array);
    public abstract void clear(ARRAY array);
    
    /**
     * Concrete pools: each allocates with new, reports the array length as the size, and zeroes
     * with Arrays.fill.
     */
    public static class Integer extends MassiveCacher<int []>
    {
        @Override
        public int[] create(int size)
        {
            return new int[size];
        }

        @Override
        public int size(int[] array)
        {
            return array.length;
        }
        
        @Override
        public void clear(int[] array)
        {
            Arrays.fill(array, 0);
        }
    }
    
    public static class Double extends MassiveCacher<double []>
    {
        @Override
        public double[] create(int size)
        {
            return new double[size];
        }

        @Override
        public int size(double[] array)
        {
            return array.length;
        }
        
        @Override
        public void clear(double[] array)
        {
            Arrays.fill(array, 0);
        }
    }
    
    public static class Long extends MassiveCacher<long []>
    {
        @Override
        public long [] create(int size)
        {
            return new long[size];
        }

        @Override
        public int size(long[] array)
        {
            return array.length;
        }
        
        @Override
        public void clear(long[] array)
        {
            Arrays.fill(array, 0);
        }
    }
}
